/*
 * Drives the launcher activity through its lifecycle, lets queued main-thread work finish, then
 * prints the action bar title, each laid-out list row and the options menu entries as text lines.
 */
package xyz.bratedor.mp3recorder;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xyz.bratedor.mp3recorder.activities.MainActivity;

import static android.os.Looper.getMainLooper;
import static xyz.bratedor.mp3recorder.Device.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's launcher screen under Robolectric, which stands in for the device here, and
 * prints what the screen shows. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs tasks posted to the main looper, so rows filled in after setup exist before
        // the list is read.
        shadowOf(getMainLooper()).idle();
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.activity_main_recyclerView);
        // getChildCount counts only laid-out child views, so this reflects rows on screen, not the
        // adapter's item count.
        if (list.getChildCount() == 0) System.out.println("(no recordings yet)");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row is marked with a trailing asterisk only when its star image is VISIBLE;
            // INVISIBLE and GONE both print unstarred.
            boolean star = row.findViewById(R.id.item_main_imageView_star).getVisibility() == View.VISIBLE;
            System.out.println(text(row, R.id.item_main_textView_title) + "  " + text(row, R.id.item_main_textView_duration)
                    + "  " + text(row, R.id.item_main_textView_datetime) + (star ? "  *" : ""));
        }
        // A throwaway PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, list).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) System.out.println("menu: " + menu.getItem(i).getTitle());
        // This line is fixed text; the button itself is never looked up.
        System.out.println("button: REC (opens the recorder)");
    }
}
