/*
 * Seeds two rows, opens MainActivity and checks the list order and the row fields. It then checks
 * that a row tap, the floating button and the settings item each start the expected activity.
 */
package xyz.bratedor.mp3recorder;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

import xyz.bratedor.mp3recorder.activities.MainActivity;
import xyz.bratedor.mp3recorder.activities.PlayerActivity;
import xyz.bratedor.mp3recorder.activities.RecorderActivity;
import xyz.bratedor.mp3recorder.activities.SettingsActivity;
import xyz.bratedor.mp3recorder.db.DBManager;
import xyz.bratedor.mp3recorder.db.Recorder;

import static android.os.Looper.getMainLooper;
import static xyz.bratedor.mp3recorder.Device.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static xyz.bratedor.mp3recorder.Device.app;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheRecordingsNewestFirstAndOpensTheOtherScreens() {
        DBManager db = new DBManager(app());
        db.insert(new Recorder(Recorder.TYPE_STAR, "Older", "/a.mp3", "", 5000, 1785585600000L));
        // This row has a larger datetime than "Older", so it lists first; its 3723000 ms is the
        // 01:02:03 checked below.
        db.insert(new Recorder(Recorder.TYPE_EMPTY, "Newer", "/b.mp3", "", 3723000, 1785672000000L));
        // The first row of QUERY_ALL is the newest, so this is the id of "Newer".
        int newerId = db.query(DBManager.QUERY_ALL).get(0)._id;
        // Closed before the activity opens its own DBManager.
        db.closeDB();

        // setup runs create, start and resume, so onResume has already loaded both rows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets pending layout run, so the RecyclerView has its children.
        shadowOf(getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_main_recyclerView);
        assertEquals(2, list.getChildCount());
        View newer = list.getChildAt(0), older = list.getChildAt(1);
        assertEquals("Newer", text(newer, R.id.item_main_textView_title));
        assertEquals("01:02:03", text(newer, R.id.item_main_textView_duration));
        // The expected text is built from the same string resource, so it follows the test's
        // locale and time zone.
        assertEquals(new SimpleDateFormat(app().getString(R.string.format_dateTime)).format(1785672000000L),
                text(newer, R.id.item_main_textView_datetime));
        // The star shows only on TYPE_STAR rows.
        assertEquals(View.GONE, newer.findViewById(R.id.item_main_imageView_star).getVisibility());
        assertEquals("Older", text(older, R.id.item_main_textView_title));
        assertEquals(View.VISIBLE, older.findViewById(R.id.item_main_imageView_star).getVisibility());

        // The click goes through the adapter's listener, which sends the row's _id as "id".
        newer.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(newerId, player.getIntExtra("id", -1));

        activity.findViewById(R.id.activity_main_fab_add).performClick();
        assertEquals(RecorderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.settings_menu);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
