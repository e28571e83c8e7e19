/*
 * Drives DataEncodeThread directly with a synthetic tone and checks the MP3 it writes. LameUtil
 * must report a version, and the first frame must carry the bitrate passed to init.
 */
package xyz.bratedor.mp3recorder;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import xyz.bratedor.mp3recorder.recorder.DataEncodeThread;
import xyz.bratedor.mp3recorder.recorder.LameUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EncodeTest {

    @Test
    public void aToneThroughTheEncoderGivesMp3FramesAtTheBitrateAsked() throws Exception {
        assertTrue(LameUtil.getVersion(), LameUtil.getVersion().matches("\\d+\\.\\d+.*"));
        File mp3 = File.createTempFile("tone", ".mp3");
        mp3.deleteOnExit();
        // The 32 here is the bitrate the first frame is checked for below.
        LameUtil.init(44100, 1, 44100, 32, 5);
        DataEncodeThread encoder = new DataEncodeThread(mp3, 3840);
        encoder.start();
        // two seconds of a tone, in reads of 1920 samples; the buffer is reused as the recorder does
        short[] buffer = new short[3840];
        long sample = 0;
        // 46 reads of 1920 samples make 88320 samples, just over two seconds at 44100.
        for (int read = 0; read < 46; read++) {
            for (int i = 0; i < 1920; i++) buffer[i] = Device.tone(sample++);
            encoder.addTask(buffer, 1920);
            // Encodes the 21 reads queued so far, on the test thread; the rest wait for the stop
            // message.
            if (read == 20) encoder.onPeriodicNotification(null);
        }
        // 1 is PROCESS_STOP, which is package-private and cannot be named from this package.
        Message.obtain(encoder.getHandler(), 1).sendToTarget();
        encoder.join(10000);
        assertFalse(encoder.isAlive());

        assertEquals(32, Device.bitrate(mp3));
        // 32 kbps for two seconds is 8 kB
        assertTrue(String.valueOf(mp3.length()), mp3.length() > 7000 && mp3.length() < 10000);
    }
}
