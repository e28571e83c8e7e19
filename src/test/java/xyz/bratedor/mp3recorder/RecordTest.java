/*
 * Records end to end through RecorderActivity and RecorderService with the fake microphone, then
 * checks the saved row and the MP3. It checks the title, star, duration, path, the default bitrate
 * and a chosen one. It also covers a file blocking the recordings folder, a stop right after a
 * start, and the permission prompts. Each test begins with both permissions granted and the tone
 * microphone in place. recordASecond runs one start-to-stop cycle through the UI, and saved reads
 * every stored row through its own DBManager.
 */
package xyz.bratedor.mp3recorder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import xyz.bratedor.mp3recorder.activities.RecorderActivity;
import xyz.bratedor.mp3recorder.activities.SettingsActivity;
import xyz.bratedor.mp3recorder.db.DBManager;
import xyz.bratedor.mp3recorder.db.Recorder;
import xyz.bratedor.mp3recorder.recorder.RecorderMp3;
import xyz.bratedor.mp3recorder.services.RecorderService;
import xyz.bratedor.mp3recorder.utils.Include;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.bratedor.mp3recorder.Device.app;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    private ActivityController<RecorderActivity> screen;
    private RecorderActivity activity;

    @Before
    public void grantAndConnectTheMicrophone() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Replaces the AudioRecord source for every recorder made in this test.
        Device.microphone();
    }

    private void open() {
        // setup runs create, start, resume and visible, so the FAB can be clicked.
        screen = Robolectric.buildActivity(RecorderActivity.class).setup();
        activity = screen.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Opens the recorder and records with the FAB, started and stopped as the system would. */
    private void recordASecond() throws InterruptedException {
        open();
        // The first click asks for RecorderService, which Device.startRecorder then starts; the
        // second click asks for the stop.
        view(R.id.activity_recorder_fab_StartStop).performClick();
        ServiceController<RecorderService> service = Device.startRecorder();
        view(R.id.activity_recorder_fab_StartStop).performClick();
        Device.stopRecorder(service, screen);
    }

    private List<Recorder> saved() {
        DBManager db = new DBManager(app());
        List<Recorder> rows = db.query(DBManager.QUERY_ALL);
        // Closed right away, so it holds no connection while the app uses its own.
        db.closeDB();
        return rows;
    }

    @Test
    public void recordsTheMicrophoneToAnMp3AndSavesTheRow() throws Exception {
        open();
        ((EditText) view(R.id.activity_recorder_editText_title)).setText("Lecture");
        ((EditText) view(R.id.activity_recorder_editText_note)).setText("room 4");
        // Tapping the star before recording makes the saved row TYPE_STAR.
        shadowOf(activity).clickMenuItem(R.id.star_menu);

        view(R.id.activity_recorder_fab_StartStop).performClick();
        ServiceController<RecorderService> service = Device.startRecorder();
        // The timer shows one second because startRecorder advanced the main looper by a second.
        assertEquals("00:00:01", ((TextView) view(R.id.activity_recorder_textView_time)).getText().toString());

        view(R.id.activity_recorder_fab_StartStop).performClick();
        Device.stopRecorder(service, screen);

        assertEquals(app().getString(R.string.activity_recorder_save), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        List<Recorder> rows = saved();
        assertEquals(1, rows.size());
        Recorder row = rows.get(0);
        assertEquals("Lecture", row.title);
        assertEquals("room 4", row.note);
        assertEquals(Recorder.TYPE_STAR, row.type);
        assertTrue(row.duration > 0);
        assertTrue(row.path, row.path.startsWith(Include.ROOTPATH) && row.path.endsWith(".mp3"));
        // With the quality left at its default "2", the file starts with a 64 kbps frame.
        assertEquals("the default quality", 64, Device.bitrate(new File(row.path)));
        // a second of a tone at 64 kbps is some 8 kB of frames
        assertTrue(new File(row.path).length() > 4000);
    }

    @Test
    public void aBlankTitleSavesTheTimestampTitle() throws Exception {
        recordASecond();

        Recorder row = saved().get(0);
        // With no title typed, the title is 14 digits and the file is named after it.
        assertTrue(row.title, row.title.matches("\\d{14}"));
        assertEquals(Include.ROOTPATH + row.title + ".mp3", row.path);
        // The star was not tapped, so the type stays TYPE_EMPTY.
        assertEquals(Recorder.TYPE_EMPTY, row.type);
    }

    @Test
    public void theQualityChosenInTheSettingsSetsTheBitrate() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The "quality" key holds a string: "2" is the default, and "3" gives 128 kbps in the
        // recording below.
        ListPreference quality = (ListPreference) settings.findPreference("quality");
        assertEquals("2", quality.getValue());
        // The value is stored before the recording starts, so the service sees it when it starts.
        quality.setValue("3");

        recordASecond();

        assertEquals(128, Device.bitrate(new File(saved().get(0).path)));
    }

    @Test
    public void aRecorderFailureShowsTheErrorAndStopsTheService() throws Exception {
        // A file where the folder should be: the MP3 can't be opened.
        File folder = new File(Include.ROOTPATH);
        // listFiles returns null when the folder is missing, hence the empty fallback. The files
        // go first because File.delete removes only an empty directory.
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) file.delete();
        folder.delete();
        // createNewFile returns false if anything is still at the path, so this also proves the
        // folder was removed.
        assertTrue(folder.createNewFile());
        try {
            open();
            view(R.id.activity_recorder_fab_StartStop).performClick();
            Device.startRecorder();
        } finally {
            // The blocking file is removed even when the start throws, so later tests find the
            // path free.
            folder.delete();
        }
        assertEquals(app().getString(R.string.activity_recorder_message_error), ShadowToast.getTextOfLatestToast());
        // The failure makes the app ask to stop RecorderService.
        assertEquals(RecorderService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_mic_white_24px,
                shadowOf(((ImageView) view(R.id.activity_recorder_fab_StartStop)).getDrawable()).getCreatedFromResId());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void aStopRightAfterTheStartEndsTheRecording() throws Exception {
        File mp3 = File.createTempFile("stop", ".mp3");
        mp3.deleteOnExit();
        // Used without the activity or the service, so only the recorder and its encoder thread
        // run.
        RecorderMp3 recorder = new RecorderMp3(mp3);
        recorder.start();
        recorder.stop();
        // Waits for the DataEncodeThread to end before the flag is read.
        Device.awaitTheEncoder();
        assertFalse(recorder.isRecording());
    }

    @Test
    public void theFirstLaunchAsksForOnePermissionAtATimeAndACancelHidesTheButton() {
        // Takes back the grants from @Before, so the activity must ask.
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Only storage is requested first; the microphone is requested once storage is granted.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(RecorderActivity.EXTERNAL_STORAGE_REQ_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Empty arrays are what Android delivers when the request dialog is cancelled.
        activity.onRequestPermissionsResult(RecorderActivity.RECORD_AUDIO_REQ_CODE, new String[0], new int[0]);
        shadowOf(getMainLooper()).idle();
        // Idling first lets anything the result handler posted run before the button is checked.
        assertEquals(View.INVISIBLE, view(R.id.activity_recorder_fab_StartStop).getVisibility());
    }
}
