/*
 * Shows one saved recording, looked up in the database by the integer "id" intent extra, lets the
 * user edit its title, note and star flag, and controls playback through a bound PlayerService.
 * onCreate finds the views and loads the record, then asks for the storage permission. The service
 * is bound, with the file path, only after that permission is granted, so the play button and seek
 * bar do nothing until the connection arrives. Playback state comes back as messages on the static
 * handler field, keyed by PlayerService constants, and updates the time labels, seek bar and
 * button icon. Edits are written back to the database on every pause.
 */
package xyz.bratedor.mp3recorder.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;

import xyz.bratedor.mp3recorder.R;
import xyz.bratedor.mp3recorder.db.DBManager;
import xyz.bratedor.mp3recorder.db.Recorder;
import xyz.bratedor.mp3recorder.services.PlayerService;
import xyz.bratedor.mp3recorder.utils.Tools;

/**
 * The playback interface, through this interface to pause the playback and resume playback.
 *
 * Based on the parameter "id" of the intent it accesses the database and
 * forms a data entity.
 */

public class PlayerActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getName();

    public static final int EXTERNAL_STORAGE_REQ_CODE = 0;

    private FloatingActionButton mFabStartStop;
    private TextView mTextViewStart, mTextViewStop, mTextViewDateTime;
    private EditText mEditTextTitle, mEditTextNote;
    /**
     * Working copy of the star flag: the menu toggles it and only update() copies it into the
     * record.
     */
    private boolean mStar;
    /**
     * Row loaded in init. update() changes and saves it, and the delete action uses its _id.
     */
    private Recorder mRecorder;
    private SeekBar mSeekBar;

    /**
     * Set when the binding connects and cleared if the connection is lost. Both callers check it
     * for null before use.
     */
    private PlayerService mPlayerService;
    private ServiceConnection mConnection;

    private DBManager mDB;
    /**
     * Public and static, so it can be reached without a reference to this activity. Each init
     * replaces it with a handler tied to the newest instance's views.
     */
    public static MsgHandler mHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        findView();
        init();
    }

    @Override
    protected void onPause() {
        // Saving before the superclass call writes the edits every time the screen leaves the
        // foreground, not only on exit.
        update();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mConnection stays null when the permission was refused, so there is nothing to unbind in
        // that case.
        if (mConnection != null) unbindService(mConnection);
        mDB.closeDB();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_activity_menu, menu);
        // The star is expected to be the second menu item (index 1). Its icon mirrors the flag
        // loaded in init.
        if (mStar) {
            menu.getItem(1).setIcon(R.drawable.ic_star_white_24px);
        } else {
            menu.getItem(1).setIcon(R.drawable.ic_star_border_white_24px);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.share_menu:
                share();
                break;
            case R.id.star_menu:
                // Only the in-memory flag and the icon change here. The database sees the change
                // on the next onPause.
                if (mStar) {
                    item.setIcon(R.drawable.ic_star_border_white_24px);
                    mStar = false;
                } else {
                    item.setIcon(R.drawable.ic_star_white_24px);
                    mStar = true;
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        mDB = new DBManager(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Precondition: the intent carries the "id" of a stored recording. Without it, -1 is what
        // gets looked up.
        mRecorder = mDB.getData(getIntent().getIntExtra("id", -1));

        // Any type other than TYPE_STAR counts as unstarred.
        if (mRecorder.type == Recorder.TYPE_STAR) mStar = true;
        else mStar = false;
        mEditTextTitle.setText(mRecorder.title);
        mEditTextNote.setText(mRecorder.note);

        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_dateTime));
        mTextViewDateTime.setText(dateFormat.format(mRecorder.datetime));

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The progress goes straight into seekTo, so it is in the same unit as the
                // seek-bar maximum set from "duration" in PLAYER_READY.
                int progress = seekBar.getProgress();
                if (mPlayerService != null) mPlayerService.seekTo(progress);
            }
        });

        // Created before the permission request, so it already exists by the time the service can
        // be bound.
        mHandler = new MsgHandler();

        mFabStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play or pause is decided by the service's own state, not by the icon on the
                // button. Until the service is connected a tap does nothing.
                if (mPlayerService == null) return;
                if (mPlayerService.isPlaying()) mPlayerService.pause();
                else mPlayerService.start();
            }
        });

        // Kept last because binding reads mRecorder.path, which is set above.
        requestPermission();
    }

    private void update() {
        String title = mEditTextTitle.getText().toString().trim();
        String note = mEditTextNote.getText().toString().trim();
        // A blank title keeps the stored one, while a blank note overwrites it. For example, a
        // title of "  " leaves mRecorder.title unchanged, but a note of "  " stores "".
        if (!title.equals("")) mRecorder.title = title;
        mRecorder.note = note;
        // The flag is always stored as TYPE_STAR or TYPE_EMPTY, whatever type was loaded.
        if (mStar) mRecorder.type = Recorder.TYPE_STAR;
        else mRecorder.type = Recorder.TYPE_EMPTY;
        // Runs on every pause, so the row is rewritten even when nothing changed.
        mDB.update(mRecorder);
    }

    private void findView() {
        mEditTextTitle = (EditText) findViewById(R.id.activity_player_editText_title);
        mEditTextNote = (EditText) findViewById(R.id.activity_player_editText_note);
        mTextViewDateTime = (TextView) findViewById(R.id.activity_player_textView_dateTime);
        mFabStartStop = (FloatingActionButton) findViewById(R.id.activity_player_fab_startStop);
        mTextViewStart = (TextView) findViewById(R.id.activity_player_textView_start);
        mTextViewStop = (TextView) findViewById(R.id.activity_player_textView_stop);
        mSeekBar = (SeekBar) findViewById(R.id.activity_player_seekBar);
    }

    private void share() {
        Uri uri = Uri.fromFile(new File(mRecorder.path));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(share);
    }

    private void bindPlayerService() {
        Intent bindIntent = new Intent(this, PlayerService.class);
        // The service receives the file through the "path" extra. BIND_AUTO_CREATE creates it if
        // it isn't running.
        bindIntent.putExtra("path", mRecorder.path);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to PlayerService.PlayerBinder to reach the service object
                // directly.
                mPlayerService = ((PlayerService.PlayerBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Android calls this when the connection is lost, not on unbindService. Nulling
                // the field turns the button and seek bar into no-ops.
                mPlayerService = null;
            }
        };
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void requestPermission() {
        // When storage is already granted, the service is bound at once with no prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQ_CODE);
        } else {
            bindPlayerService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // This screen only ever asks for one permission, so the first result decides. A cancelled
        // request leaves the array empty and counts as denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Hiding the button and showing an indefinite Snackbar leaves the screen usable for
            // editing only.
            mFabStartStop.setVisibility(View.INVISIBLE);
            Snackbar.make(mFabStartStop, R.string.activity_player_permissions_error, Snackbar.LENGTH_INDEFINITE).show();
        } else {
            bindPlayerService();
        }
    }

    /**
     * Inner handler, so it can reach this activity's views and fields. It is created in init on
     * the main thread, so it runs there.
     */
    public class MsgHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int seek, duration;
            // Both keys are read for every message. A key a message does not carry reads as 0.
            seek = bundle.getInt("seek");
            duration = bundle.getInt("duration");
            switch (msg.what) {
                // Start and pause both sync the label and the bar to the same position. They
                // differ only in the icon: pause is shown while playing, play while paused.
                case PlayerService.PLAYER_START:
                    mTextViewStart.setText(Tools.msecToString(seek));
                    mSeekBar.setProgress(seek);
                    mFabStartStop.setImageResource(R.drawable.ic_pause_white_24px);
                    break;
                case PlayerService.PLAYER_PAUSE:
                    mTextViewStart.setText(Tools.msecToString(seek));
                    mSeekBar.setProgress(seek);
                    mFabStartStop.setImageResource(R.drawable.ic_play_arrow_white_24px);
                    break;
                case PlayerService.PLAYER_STOP:
                    mTextViewStart.setText("00:00:00");
                    mSeekBar.setProgress(0);
                    mFabStartStop.setImageResource(R.drawable.ic_play_arrow_white_24px);
                    break;
                // setMax bounds every later setProgress, so positions reported before this message
                // are clamped to the default maximum.
                case PlayerService.PLAYER_READY:
                    mSeekBar.setMax(duration);
                    mTextViewStop.setText(Tools.msecToString(duration));
                    break;
                // Playback is disabled, and the Snackbar's action deletes the row by _id and
                // closes the screen.
                case PlayerService.PLAYER_ERROR:
                    mTextViewStart.setText("00:00:00");
                    mTextViewStop.setText("00:00:00");
                    mSeekBar.setProgress(0);
                    mFabStartStop.setVisibility(View.INVISIBLE);
                    Snackbar.make(mFabStartStop, R.string.snackbar_message_player_error, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.snackbar_message_delete, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mDB.delete(mRecorder._id);
                                    finish();
                                }
                            }).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    }
}
