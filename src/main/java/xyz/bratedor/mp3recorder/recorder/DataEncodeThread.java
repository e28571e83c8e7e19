/*
 * The recording side fills a thread-safe queue with PCM chunks, and this HandlerThread's looper
 * drains it. getHandler is usable only after start(), because getLooper waits for the started
 * thread's looper. The queue lets addTask run on one thread while the encoding runs on another.
 */
package xyz.bratedor.mp3recorder.recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Encodes the PCM that RecorderMp3 reads into MP3 through LameUtil, on a looper of its own. Each
 * position notification encodes what is queued; PROCESS_STOP encodes the rest, flushes LAME, closes
 * the file and LAME, and ends the thread.
 */
public class DataEncodeThread extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {

    /**
     * This is the only what-value the handler acts on; messages with any other value are ignored.
     */
    static final int PROCESS_STOP = 1;

    private final FileOutputStream mOutputStream;
    private final byte[] mMp3Buffer;
    private final ConcurrentLinkedQueue<short[]> mTasks = new ConcurrentLinkedQueue<>();
    /**
     * The handler is created lazily under the object's lock, so concurrent callers share one
     * handler.
     */
    private Handler mHandler;

    public DataEncodeThread(File file, int bufferSize) throws FileNotFoundException {
        super("DataEncodeThread");
        mOutputStream = new FileOutputStream(file);
        // LAME's worst case for a task of at most bufferSize samples: 1.25 bytes a sample plus 7200
        mMp3Buffer = new byte[(int) (7200 + bufferSize * 1.25)];
    }

    public synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == PROCESS_STOP) finish();
                }
            };
        }
        return mHandler;
    }

    // Queues a copy: the caller reads into the same buffer again
    public void addTask(short[] data, int readSize) {
        short[] samples = new short[readSize];
        System.arraycopy(data, 0, samples, 0, readSize);
        mTasks.add(samples);
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        encodeTasks();
    }

    /**
     * Polls until the queue is empty. The same samples array is passed as both channel arguments,
     * and each call returns a byte count within mMp3Buffer.
     */
    private void encodeTasks() {
        short[] samples;
        while ((samples = mTasks.poll()) != null) {
            write(LameUtil.encode(samples, samples, samples.length, mMp3Buffer));
        }
    }

    private void write(int size) {
        // A zero or negative count writes nothing. An IOException is printed and that chunk is not
        // written, but encoding goes on.
        if (size <= 0) return;
        try {
            mOutputStream.write(mMp3Buffer, 0, size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void finish() {
        // The order matters: queued samples are encoded before the flush, the flush is written
        // before the stream closes, and LAME closes last. quit then ends the looper, so a join on
        // this thread returns.
        encodeTasks();
        write(LameUtil.flush(mMp3Buffer));
        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LameUtil.close();
        quit();
    }
}
