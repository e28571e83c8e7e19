package xyz.bratedor.mp3recorder.recorder;

/**
 * JNI bridge to the LAME encoder. Call init before encode, flush once after the last encode, then
 * close.
 */
public class LameUtil {

    static {
        // Loads the LameUtil native library when the class is first used. If it is missing, this
        // throws UnsatisfiedLinkError.
        System.loadLibrary("LameUtil");
    }

    public static native String getVersion();

    /**
     * Encode buffer.
     *
     * @param buffer_l pcm buffer
     * @param buffer_r pcm buffer
     * @param samples  每个通道的buffer_l样本数
     * @param mp3buf   mp3编码缓冲区。
     * @return int number of bytes output to mp3buf.
     */
    public static native int encode(short[] buffer_l, short[] buffer_r, int samples,
                                    byte[] mp3buf);

    /**
     * Flush LAME buffer.
     *
     * @param mp3buf mp3编码缓冲区
     * @return int number of bytes output to mp3buf.
     */
    public static native int flush(byte[] mp3buf);

    /**
     * Close LAME.
     */
    public static native void close();

    /**
     * 初始化
     *
     * @param inSampleRate  输入采样率
     * @param outChannel    输出声道数
     * @param outSampleRate 输出采样率
     * @param outBitrate    输出比特率
     * @param quality       质量
     */
    public static native void init(int inSampleRate, int outChannel, int outSampleRate,
                                   int outBitrate, int quality);

}
