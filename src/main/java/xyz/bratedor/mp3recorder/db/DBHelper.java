/*
 * Creates the SQLite file recorder.db at schema version 1, with one recorder table whose column
 * names match the keys DBManager writes and reads.
 */
package xyz.bratedor.mp3recorder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    //数据库名
    private static final String DATABASE_NAME = "recorder.db";
    //数据库版本号
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created; because _id is an
     * INTEGER PRIMARY KEY, SQLite assigns its value on insert.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE IF NOT EXISTS recorder (" +
                "_id INTEGER PRIMARY KEY , " +
                "type INTEGER, " +
                "title VARCHAR, " +
                "path VARCHAR, " +
                "note VARCHAR, " +
                "duration INTEGER, " +
                "datetime INTEGER)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
