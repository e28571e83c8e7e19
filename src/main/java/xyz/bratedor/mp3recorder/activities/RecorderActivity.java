/*
 * Lets the user give a recording a title, note and star flag, starts and stops a RecorderService
 * from the button, and saves the finished recording to the database. Title, note and star live in
 * static fields, so they outlast a single instance of this screen: onPause stores the text fields
 * there and onResume puts them back. The service's progress arrives as messages on the static
 * handler. RECORDER_RUN updates the timer and RECORDER_ERROR resets the screen and stops the
 * service. RECORDER_STOP inserts a row built from the message and the user's input, clears the
 * fields and finishes.
 */
package xyz.bratedor.mp3recorder.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;
import android.widget.Toast;

import xyz.bratedor.mp3recorder.R;
import xyz.bratedor.mp3recorder.db.DBManager;
import xyz.bratedor.mp3recorder.db.Recorder;
import xyz.bratedor.mp3recorder.services.RecorderService;
import xyz.bratedor.mp3recorder.utils.Tools;

/**
 * This interface is used to set the title and notes of the audio file in advance, and
 * handles the messages received from the recording service (e.g. the recording time
 * display, the data update at the end, etc.).
 */

public class RecorderActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getName();

    /**
     * Separate codes per permission. The result callback does not branch on them and re-runs
     * requestPermission instead.
     */
    public static final int EXTERNAL_STORAGE_REQ_CODE = 0;
    public static final int RECORD_AUDIO_REQ_CODE = 1;

    private FloatingActionButton mFabStartStop;
    private TextView mTextViewTime;
    private EditText mEditTextTitle, mEditTextNote;
    /**
     * Static, so text typed before leaving the screen is restored by onResume, even in a new
     * instance.
     */
    private static String mTitle, mNote;
    /**
     * Static star flag. It carries into later instances until a completed recording resets it to
     * false.
     */
    private static boolean mStar;

    private DBManager mDB;

    public static MsgHandler mHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder);
        findView();
        init();
    }

    @Override
    protected void onPause() {
        // Trimmed here, so text restored on resume loses its surrounding spaces.
        mTitle = mEditTextTitle.getText().toString().trim();
        mNote = mEditTextNote.getText().toString().trim();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // On the first resume both fields are null, and setText(null) shows an empty field.
        mEditTextTitle.setText(mTitle);
        mEditTextNote.setText(mNote);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mDB.closeDB();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recorder_activity_menu, menu);
        // Here the star is the first menu item (index 0).
        if (mStar) {
            menu.getItem(0).setIcon(R.drawable.ic_star_white_24px);
        } else {
            menu.getItem(0).setIcon(R.drawable.ic_star_border_white_24px);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.star_menu:
                // Only the static flag changes. It is read when the finished recording is saved.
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
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDB = new DBManager(this);

        mFabStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent serviceIntent = new Intent(RecorderActivity.this, RecorderService.class);
                // Start or stop is decided by whether the service is running, looked up by class
                // name on each tap, not by the button icon.
                if (Tools.isServiceRunning(getApplicationContext(), RecorderService.class.getName())) {
                    stopService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            }
        });

        // Set before permissions are asked, so messages are handled as soon as recording starts.
        mHandler = new MsgHandler();
        requestPermission();
    }

    private void findView() {
        mEditTextNote = (EditText) findViewById(R.id.activity_recorder_editText_note);
        mEditTextTitle = (EditText) findViewById(R.id.activity_recorder_editText_title);
        mFabStartStop = (FloatingActionButton) findViewById(R.id.activity_recorder_fab_StartStop);
        mTextViewTime = (TextView) findViewById(R.id.activity_recorder_textView_time);
    }

    /**
     * Combines the path, length, timestamp and fallback title supplied by the stop message with
     * the user's star flag, title and note.
     */
    private void addRecorder(String title, String path, long time, long dateTime) {
        int type;
        if (mStar) {
            type = Recorder.TYPE_STAR;
        } else {
            type = Recorder.TYPE_EMPTY;
        }

        // A blank typed title falls back to the title from the message. A non-blank one is stored
        // untrimmed, so " Talk " stays " Talk ", while the note is trimmed.
        if (mEditTextTitle.getText().toString().trim().isEmpty()) mTitle = title;
        else mTitle = mEditTextTitle.getText().toString();

        mNote = mEditTextNote.getText().toString().trim();
        mDB.insert(new Recorder(type, mTitle, path, mNote, time, dateTime));
    }

    private void requestPermission() {
        // One request at a time, as a second is refused while the first is pending; a granted
        // result asks for the next. No service is bound here. Recording is started only from the
        // button.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQ_CODE);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each request holds one permission, so only the first result is checked. An empty array
        // means the request was cancelled and is treated as a denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Either denial hides the record button for the rest of this screen's life, since
            // recording needs both permissions.
            mFabStartStop.setVisibility(View.INVISIBLE);
            Snackbar.make(mFabStartStop, R.string.activity_recorder_permissions_error, Snackbar.LENGTH_INDEFINITE).show();
        } else {
            // Re-checks both permissions: after storage is granted this asks for the microphone,
            // and after the microphone it does nothing.
            requestPermission();
        }
    }

    /**
     * Inner handler, created on the main thread in init, so it can touch this activity's views.
     */
    public class MsgHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case RecorderService.RECORDER_RUN:
                    mFabStartStop.setImageResource(R.drawable.ic_stop_white_24px);
                    // The icon is set on every tick, so it shows stop for as long as run messages
                    // keep coming.
                    mTextViewTime.setText(Tools.msecToString(bundle.getLong("time")));
                    break;
                case RecorderService.RECORDER_ERROR:
                    mFabStartStop.setImageResource(R.drawable.ic_mic_white_24px);
                    mTextViewTime.setText("00:00:00");
                    // The service is stopped only if it is still running.
                    if (Tools.isServiceRunning(getApplicationContext(), RecorderService.class.getName())) {
                        Intent serviceIntent = new Intent(RecorderActivity.this, RecorderService.class);
                        stopService(serviceIntent);
                    }
                    Toast.makeText(getApplicationContext(), R.string.activity_recorder_message_error, Toast.LENGTH_LONG).show();
                    break;
                case RecorderService.RECORDER_STOP:
                    mFabStartStop.setImageResource(R.drawable.ic_mic_white_24px);
                    mTextViewTime.setText("00:00:00");
                    Toast.makeText(getApplicationContext(), R.string.activity_recorder_save, Toast.LENGTH_LONG).show();
                    // Must run before the fields are cleared, because addRecorder reads the typed
                    // title and note.
                    addRecorder(bundle.getString("title"), bundle.getString("path"),
                            bundle.getLong("time"), bundle.getLong("dateTime"));
                    // Clearing the fields makes the following onPause store empty strings in the
                    // static title and note, so the next screen starts blank.
                    mEditTextTitle.setText("");
                    mEditTextNote.setText("");
                    // Reset so the star does not carry over to the next recording.
                    mStar = false;
                    // Drops any messages still queued for this handler before the screen finishes.
                    removeCallbacksAndMessages(null);
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
