/*
 * Wraps one writable connection to the recorder table and maps rows to and from Recorder objects.
 * The constructor opens the connection at once, every method uses it, and closeDB ends it, so no
 * method may be called after closeDB. Reads copy each row's seven columns into a new Recorder by
 * column name, and writes build ContentValues with the same names.
 */
package xyz.bratedor.mp3recorder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

    //查询全部
    public static final int QUERY_ALL = -1;
    //查询空条目
    public static final int QUERY_EMPTY = Recorder.TYPE_EMPTY;
    //查询星标条目
    public static final int QUERY_STAR = Recorder.TYPE_STAR;

    //Recorder表名
    private static final String TB_NAME = "recorder";

    //数据库Helper
    private DBHelper mDBHelper;
    //数据库
    private SQLiteDatabase mDB;

    /**
     * On a first run, getWritableDatabase here is what triggers DBHelper.onCreate, before any
     * query.
     */
    public DBManager(Context context) {
        mDBHelper = new DBHelper(context);
        mDB = mDBHelper.getWritableDatabase();
    }

    public void closeDB() {
        mDB.close();
    }

    //添加数据
    public void insert(Recorder recorder) {
        ContentValues c = new ContentValues();
        c.put("type", recorder.type);
        c.put("title", recorder.title);
        c.put("path", recorder.path);
        c.put("note", recorder.note);
        c.put("duration", recorder.duration);
        c.put("datetime", recorder.datetime);
        mDB.insert(TB_NAME, null, c);
    }

    //删除数据
    public void delete(int id) {
        // Deleting an id that has no row changes nothing and raises no error.
        mDB.delete(TB_NAME, "_id=" + id, null);
    }

    //更新数据
    public void update(Recorder recorder) {
        // A _id of -1 is skipped. Only title, note and type are rewritten, so path, duration and
        // datetime keep their recorded values.
        if (recorder._id != -1) {
            ContentValues c = new ContentValues();
            c.put("title", recorder.title);
            c.put("note", recorder.note);
            c.put("type", recorder.type);
            mDB.update(TB_NAME, c, "_id=" + recorder._id, null);
        }
    }

    //获取数据数量
    public int queryCount() {
        // Counts by loading every row into the cursor and reading the cursor's size.
        Cursor c = mDB.rawQuery("SELECT * FROM recorder", null);
        int count = c.getCount();
        c.close();
        return count;
    }

    //查询id指定的数据
    public Recorder getData(int id) {
        // Stays null when no row has this id, so callers must handle a null result.
        Recorder recorder = null;
        Cursor c = mDB.rawQuery("SELECT * FROM recorder WHERE _id=" + id, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            recorder = new Recorder();
            recorder._id = c.getInt(c.getColumnIndex("_id"));
            recorder.type = c.getInt(c.getColumnIndex("type"));
            recorder.title = c.getString(c.getColumnIndex("title"));
            recorder.path = c.getString(c.getColumnIndex("path"));
            recorder.note = c.getString(c.getColumnIndex("note"));
            recorder.duration = c.getLong(c.getColumnIndex("duration"));
            recorder.datetime = c.getLong(c.getColumnIndex("datetime"));
        }
        c.close();
        return recorder;
    }

    //查询指定类型的数据
    public List<Recorder> query(int type) {
        Cursor c;
        ArrayList<Recorder> recorders = new ArrayList<>();
        // QUERY_EMPTY and QUERY_STAR filter on the type column, while QUERY_ALL and any other
        // value, such as 5, return every row; all cases sort by newest datetime first.
        switch (type) {
            case QUERY_EMPTY:
                c = mDB.rawQuery("SELECT * FROM recorder WHERE type=" + QUERY_EMPTY + " ORDER BY datetime DESC", null);
                break;
            case QUERY_STAR:
                c = mDB.rawQuery("SELECT * FROM recorder WHERE type=" + QUERY_STAR + " ORDER BY datetime DESC", null);
                break;
            case QUERY_ALL:
                c = mDB.rawQuery("SELECT * FROM recorder ORDER BY datetime DESC", null);
                break;
            default:
                c = mDB.rawQuery("SELECT * FROM recorder ORDER BY datetime DESC", null);
                break;
        }
        // moveToNext starts before the first row, so the loop visits each row once and returns an
        // empty list when nothing matches.
        while (c.moveToNext()) {
            Recorder recorder = new Recorder();
            recorder._id = c.getInt(c.getColumnIndex("_id"));
            recorder.type = c.getInt(c.getColumnIndex("type"));
            recorder.title = c.getString(c.getColumnIndex("title"));
            recorder.path = c.getString(c.getColumnIndex("path"));
            recorder.note = c.getString(c.getColumnIndex("note"));
            recorder.duration = c.getLong(c.getColumnIndex("duration"));
            recorder.datetime = c.getLong(c.getColumnIndex("datetime"));
            recorders.add(recorder);
        }
        c.close();
        return recorders;
    }
}
