/*
 * Exercises PlayerActivity against one stored row and a bound PlayerService. It covers playback,
 * pause, seeking and the reset at the end, a file the player rejects, a denied storage permission,
 * saving edits on pause, and sharing. saveARecording inserts the row before each test. open builds
 * the activity, hands the service the intent the activity sent, and brings the activity to the
 * visible state. Tests that play grant storage before open.
 */
package xyz.bratedor.mp3recorder;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import xyz.bratedor.mp3recorder.activities.PlayerActivity;
import xyz.bratedor.mp3recorder.db.DBManager;
import xyz.bratedor.mp3recorder.db.Recorder;
import xyz.bratedor.mp3recorder.services.PlayerService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.bratedor.mp3recorder.Device.app;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static final String PATH = "/sdcard/MyRecorder/20260801120000.mp3";

    private DBManager db;
    private int id;
    private ActivityController<PlayerActivity> screen;
    private PlayerActivity activity;

    @Before
    public void saveARecording() {
        db = new DBManager(app());
        db.insert(new Recorder(Recorder.TYPE_EMPTY, "Lecture", PATH, "room 4", 3000, 1785585600000L));
        // This is the only row inserted, so it is the first one.
        id = db.query(DBManager.QUERY_ALL).get(0)._id;
    }

    /** Opens the player on the row; PlayerService is bound as the system would, with the activity's intent. */
    private void open() {
        // Only create runs. The binder is handed to the shadow, so the activity's bindService
        // connects to this instance.
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PlayerService.class), service.new PlayerBinder());
        screen = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app(), PlayerActivity.class).putExtra("id", id)).create();
        activity = screen.get();
        // This is null when the activity started nothing, as when storage was not granted.
        // Otherwise it carries the file path and goes to onBind.
        Intent bind = shadowOf(app()).getNextStartedService();
        if (bind != null) {
            assertEquals(PATH, bind.getStringExtra("path"));
            service.onBind(bind);
        }
        // The rest of the lifecycle runs after the intent is handed over, and the idle lets the
        // service connection arrive.
        screen.start().resume().visible();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return Device.text(activity.getWindow().getDecorView(), id);
    }

    private int fabIcon() {
        // Reads which resource the button's drawable was made from, the play icon or the pause
        // icon.
        return shadowOf(((ImageView) activity.findViewById(R.id.activity_player_fab_startStop)).getDrawable()).getCreatedFromResId();
    }

    private void play(long millis) throws InterruptedException {
        // The shadow player's position follows the main looper's clock, so this advances playback
        // by millis. The sleep and second idle pick up anything posted from other threads.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(250);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playsPausesSeeksAndResetsAtTheEnd() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Declares a 3000 ms file with no preparation delay, so the duration label and the seek
        // bar maximum are known.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(3000, 0));
        open();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.activity_player_seekBar);
        View fab = activity.findViewById(R.id.activity_player_fab_startStop);
        assertEquals("00:00:03", text(R.id.activity_player_textView_stop));
        assertEquals(3000, seekBar.getMax());

        fab.performClick();
        // One second of looper time puts the position at 1000 ms, shown as 00:00:01.
        play(1000);
        assertEquals("00:00:01", text(R.id.activity_player_textView_start));
        assertEquals(1000, seekBar.getProgress());
        assertEquals(R.drawable.ic_pause_white_24px, fabIcon());

        fab.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.ic_play_arrow_white_24px, fabIcon());

        seekBar.setProgress(2500);
        // setProgress from code reports no touch, so the end of a drag is sent by hand; the seek
        // happens while paused.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        fab.performClick();
        play(100);
        // 2500 + 100 = 2600 ms, shown as 00:00:02.
        assertEquals("00:00:02", text(R.id.activity_player_textView_start));
        play(500);
        // 2600 + 500 passes the 3000 ms end, after which the position, seek bar and icon are back
        // at the start.
        assertEquals("00:00:00", text(R.id.activity_player_textView_start));
        assertEquals(0, seekBar.getProgress());
        assertEquals(R.drawable.ic_play_arrow_white_24px, fabIcon());
    }

    @Test
    public void aFileThatCannotBePlayedOffersToDeleteTheRow() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Setting this path as the data source throws, as a file the player cannot read would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(PATH), new IOException("not audio"));
        open();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_player_fab_startStop).getVisibility());

        assertEquals(app().getString(R.string.snackbar_message_delete), text(android.support.design.R.id.snackbar_action));
        // The snackbar's action deletes the row and also finishes the activity.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertNull(db.getData(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedStorageHidesTheButtonAndBindsNothing() {
        // No permission is granted here, so open finds no started service and skips onBind.
        open();
        activity.onRequestPermissionsResult(PlayerActivity.EXTERNAL_STORAGE_REQ_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_player_fab_startStop).getVisibility());
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.activity_player_seekBar);
        // Called with no service bound; the test passes only if this does not throw.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void editsAreStoredWhenTheScreenLeavesTheForeground() {
        open();
        assertEquals("Lecture", text(R.id.activity_player_editText_title));
        ((EditText) activity.findViewById(R.id.activity_player_editText_title)).setText("Seminar");
        ((EditText) activity.findViewById(R.id.activity_player_editText_note)).setText("room 5");
        // The star menu item marks the row TYPE_STAR, and this is stored with the text edits on
        // pause.
        shadowOf(activity).clickMenuItem(R.id.star_menu);
        screen.pause();

        Recorder row = db.getData(id);
        assertEquals("Seminar", row.title);
        assertEquals("room 5", row.note);
        assertEquals(Recorder.TYPE_STAR, row.type);

        screen.resume();
        ((EditText) activity.findViewById(R.id.activity_player_editText_title)).setText("  ");
        screen.pause();
        assertEquals("a blank title keeps the stored one", "Seminar", db.getData(id).title);
    }

    @Test
    public void shareSendsTheFile() {
        open();
        // Sharing works without the storage grant, and the intent refers to the file by its path.
        shadowOf(activity).clickMenuItem(R.id.share_menu);
        Intent share = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(Uri.fromFile(new File(PATH)), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
