/*
 * Records 16-bit mono microphone audio at 44100 Hz and feeds it to a DataEncodeThread, which
 * writes MP3 to the given file through LAME. start() prepares AudioRecord, LAME and the encoder
 * thread, then runs a reader thread that loops while mIsRecording is true. stop() only clears that
 * volatile flag. The reader thread then ends its last read, stops and releases AudioRecord, and
 * posts PROCESS_STOP to the encoder. A new start() is accepted only while the flag is false, and
 * each start builds a fresh AudioRecord and encoder thread.
 */
package xyz.bratedor.mp3recorder.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;

public class RecorderMp3 {

    /**
     * A fixed ceiling returned by getMaxVolume; mVolume is not clamped to it.
     */
    private static final int MAX_VOLUME = 2000;

    //录制输入源
    private static final int AUDIO_SOURCE_MIC = MediaRecorder.AudioSource.MIC;
    //采样率
    private static final int AUDIO_SAMPLING_RATE = 44100;
    //录制通道，MONO单通道，STEREO多通道
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    //录制编码格式
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    //160 frames * 2 bytes = 320 at single channel, and 640 at dual channel
    private static final int FRAME_COUNT = 160;

    /**
     * Lame编码声道数
     * 1 (mono) or 2 (stereo).
     */
    private static final int LAME_IN_CHANNEL = 1;

    /**
     * Lame编码码率128bit
     */
    public static final int MP3_BIT_RATE_128 = 128;
    /**
     * Lame编码码率64bit
     */
    public static final int MP3_BIT_RATE_64 = 64;
    /**
     * Lame编码码率32bit
     */
    public static final int MP3_BIT_RATE_32 = 32;

    /**
     * 0=best (very slow)
     * 5=good quality, medium speed
     * 9=worst
     */
    private static final int LAME_MP3_QUALITY = 5;

    private int mBufferSize = 0;
    private AudioRecord mAudioRecord;
    private DataEncodeThread mEncodeThread;
    private volatile boolean mIsRecording = false;
    private short[] mPCMBuffer;
    private int mVolume;
    private File mRecordFile;
    /**
     * LAME output bitrate in kbps: 64 unless the two-argument constructor sets another value, such
     * as MP3_BIT_RATE_128.
     */
    private int LameMp3Bit = MP3_BIT_RATE_64;

    public RecorderMp3(File recordFile) {
        mRecordFile = recordFile;
    }

    public RecorderMp3(File recordFile, int bit) {
        mRecordFile = recordFile;
        LameMp3Bit = bit;
    }

    public void start() throws Exception {
        if (!mIsRecording) {
            initAudioRecorder();
            mAudioRecord.startRecording();
            // Set before the thread starts, so a stop() that comes before its first line holds.
            mIsRecording = true;
            new Thread() {
                @Override
                public void run() {
                    //设置线程优先级
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    while (mIsRecording) {
                        // Blocks until samples arrive; a result of zero or a negative error code
                        // is ignored, and the loop reads again.
                        int bufferReadResult = mAudioRecord.read(mPCMBuffer, 0, mBufferSize);
                        if (bufferReadResult > 0) {
                            mEncodeThread.addTask(mPCMBuffer, bufferReadResult);
                            calculateRealVolume(mPCMBuffer, bufferReadResult);
                        }
                    }
                    // release and finalize audioRecord
                    mAudioRecord.stop();
                    mAudioRecord.release();
                    mAudioRecord = null;
                    // tell the encoding thread to stop
                    Message msg = Message.obtain(mEncodeThread.getHandler(), DataEncodeThread.PROCESS_STOP);
                    msg.sendToTarget();
                }

                //计算分贝值
                private void calculateRealVolume(short[] buffer, int readSize) {
                    double sum = 0;
                    for (int i = 0; i < readSize; i++) {
                        sum += buffer[i] * buffer[i];
                    }
                    if (readSize > 0) {
                        mVolume = (int) Math.sqrt(sum / readSize);
                    }
                }
            }.start();
        }
    }

    public int getMaxVolume() {
        return MAX_VOLUME;
    }

    public void stop() {
        mIsRecording = false;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    private void initAudioRecorder() throws FileNotFoundException {
        //计算缓冲区大小，并向上取整为FRAME_COUNT的整数倍
        mBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLING_RATE, AUDIO_CHANNEL, AUDIO_FORMAT);
        int bytesPerFrame = 2;
        int frameSize = mBufferSize / bytesPerFrame;
        // Rounds up to whole FRAME_COUNT frames: a 3528-byte minimum gives 1764 frames, 1764 % 160
        // = 4, so 156 frames are added for 1920 frames and 3840 bytes.
        if (frameSize % FRAME_COUNT != 0) {
            frameSize += (FRAME_COUNT - frameSize % FRAME_COUNT);
            mBufferSize = frameSize * bytesPerFrame;
        }
        mAudioRecord = new AudioRecord(AUDIO_SOURCE_MIC, AUDIO_SAMPLING_RATE,
                AUDIO_CHANNEL, AUDIO_FORMAT, mBufferSize);
        mPCMBuffer = new short[mBufferSize];
        //初始化LAME
        LameUtil.init(AUDIO_SAMPLING_RATE, LAME_IN_CHANNEL, AUDIO_SAMPLING_RATE, LameMp3Bit, LAME_MP3_QUALITY);
        //创建编码线程
        mEncodeThread = new DataEncodeThread(mRecordFile, mBufferSize);
        //启动编码线程
        mEncodeThread.start();
        //mAudioRecord设置通知监听器
        mAudioRecord.setRecordPositionUpdateListener(mEncodeThread, mEncodeThread.getHandler());
        //mAudioRecord设置通知间隔
        mAudioRecord.setPositionNotificationPeriod(FRAME_COUNT);
    }
}
