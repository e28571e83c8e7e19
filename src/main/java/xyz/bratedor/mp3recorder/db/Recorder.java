/*
 * Holds one row of the recorder table as public fields, with TYPE_EMPTY and TYPE_STAR as the
 * values stored in type.
 */
package xyz.bratedor.mp3recorder.db;

public class Recorder {
    //空条目
    public static final int TYPE_EMPTY = 0;
    //星标条目
    public static final int TYPE_STAR = 1;
    //数据库中的id
    public int _id;
    //条目类型
    public int type;
    //标题
    public String title;
    //录音文件路径
    public String path;
    //备注
    public String note;
    //时长
    public long duration;
    //日期和时间
    public long datetime;

    public Recorder() {
    }

    /**
     * Leaves _id at 0; DBManager.insert does not read it, and the database assigns the real id.
     */
    public Recorder(int type, String title, String path, String note, long duration, long datetime) {
        this.type = type;
        this.title = title;
        this.path = path;
        this.note = note;
        this.duration = duration;
        this.datetime = datetime;
    }
}
