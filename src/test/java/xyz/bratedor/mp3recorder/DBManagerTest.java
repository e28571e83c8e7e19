/*
 * Round-trips rows through DBManager on Robolectric's application database: three inserts, the
 * three query filters and their order, a read by id, an update and a delete.
 */
package xyz.bratedor.mp3recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import xyz.bratedor.mp3recorder.db.DBManager;
import xyz.bratedor.mp3recorder.db.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static xyz.bratedor.mp3recorder.Device.app;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    @Test
    public void storesQueriesUpdatesAndDeletesRecordings() {
        DBManager db = new DBManager(app());
        // The Recorder arguments run type, title, path, note, duration, datetime, as the getData
        // checks below confirm.
        db.insert(new Recorder(Recorder.TYPE_STAR, "old", "/a.mp3", "n1", 1000, 100));
        db.insert(new Recorder(Recorder.TYPE_EMPTY, "new", "/b.mp3", "n2", 2000, 300));
        db.insert(new Recorder(Recorder.TYPE_EMPTY, "mid", "/c.mp3", "n3", 3000, 200));
        assertEquals(3, db.queryCount());

        // The order follows datetime descending, not insertion order: "new" at 300, "mid" at 200,
        // "old" at 100.
        List<Recorder> all = db.query(DBManager.QUERY_ALL);
        assertEquals("new", all.get(0).title);
        assertEquals("mid", all.get(1).title);
        assertEquals("old", all.get(2).title);
        assertEquals("old", db.query(DBManager.QUERY_STAR).get(0).title);
        assertEquals(1, db.query(DBManager.QUERY_STAR).size());
        // QUERY_EMPTY keeps the newest-first order within its filter, so "new" at 300 comes before
        // "mid" at 200.
        assertEquals("new", db.query(DBManager.QUERY_EMPTY).get(0).title);
        assertEquals(2, db.query(DBManager.QUERY_EMPTY).size());

        Recorder row = db.getData(all.get(0)._id);
        assertEquals("/b.mp3", row.path);
        assertEquals(2000, row.duration);
        assertEquals(300, row.datetime);
        // Every field is changed, so the next checks show which ones update writes.
        row.title = "renamed";
        row.note = "";
        row.type = Recorder.TYPE_STAR;
        row.path = "/elsewhere.mp3";
        db.update(row);
        Recorder updated = db.getData(row._id);
        assertEquals("renamed", updated.title);
        assertEquals("", updated.note);
        assertEquals(Recorder.TYPE_STAR, updated.type);
        assertEquals("the path is not updated", "/b.mp3", updated.path);

        db.delete(row._id);
        // getData returns null for an id that has no row.
        assertNull(db.getData(row._id));
        assertEquals(2, db.queryCount());
        db.closeDB();
    }
}
