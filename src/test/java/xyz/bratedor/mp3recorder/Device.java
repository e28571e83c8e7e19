/*
 * Test helpers that stand in for the platform around the app. They provide a fake microphone
 * source for ShadowAudioRecord and a tone generator. They drive RecorderService through the start
 * and stop the app asked for, and fake the running-services list. They also read the bitrate from
 * an MP3's first frame header. startRecorder and stopRecorder are called in that order, and each
 * expects the app to have requested the matching service action first.
 */
package xyz.bratedor.mp3recorder;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import xyz.bratedor.mp3recorder.recorder.DataEncodeThread;
import xyz.bratedor.mp3recorder.services.RecorderService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Does for the tests what the system and the device would: the microphone and the services. */
public final class Device {

    /**
     * Indexed by the four high bits of the header's third byte; index 0 maps to 0.
     */
    private static final int[] MPEG1_LAYER3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A microphone that delivers a 440 Hz tone at 44.1 kHz as fast as a real one would. */
    public static void microphone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The counter belongs to the source and persists across reads, so the tone carries on
            // without a jump between reads.
            private long sample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                try {
                    // Sleeping for the samples' real duration keeps the pace of a real microphone;
                    // 1920 samples take 1920000 / 44100 = 43 ms.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) data[offset + i] = tone(sample++);
                return size;
            }
        });
    }

    public static short tone(long sample) {
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
    }

    /** Starts RecorderService from the intent the app asked for, and lets a second of recording pass. */
    public static ServiceController<RecorderService> startRecorder() throws InterruptedException {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(RecorderService.class.getName(), intent.getComponent().getClassName());
        // Lists the service as running, so a running-services check such as Tools.isServiceRunning
        // finds it while it records.
        setRunning(true);
        ServiceController<RecorderService> service =
                Robolectric.buildService(RecorderService.class, intent).create().startCommand(0, 1);
        // The recorder and encoder are real threads that need wall-clock time, while the main
        // looper's clock moves only when idled. Real waits and looper advances therefore
        // alternate, and the last idle runs whatever those threads posted meanwhile.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        return service;
    }

    /** Destroys the service the app asked to stop, waits for the encoder and lets the app finish. */
    public static void stopRecorder(ServiceController<RecorderService> service, ActivityController<?> screen)
            throws InterruptedException {
        assertEquals(RecorderService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // destroy runs onDestroy on the controller's service instance.
        service.destroy();
        setRunning(false);
        awaitTheEncoder();
        shadowOf(getMainLooper()).idle();
        // Only a finishing activity is driven to destroy, so its onDestroy runs as it would on a
        // device.
        if (screen.get().isFinishing()) screen.pause().stop().destroy();
    }

    public static void awaitTheEncoder() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits at most 10 s for each encoder thread; with none alive, it returns at once.
            if (thread instanceof DataEncodeThread) thread.join(10000);
        }
    }

    private static void setRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), RecorderService.class);
            services.add(info);
        }
        // false installs an empty list, so the service no longer counts as running.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    /** The bitrate in the file's first MPEG-1 layer III frame header. */
    public static int bitrate(File mp3) throws IOException {
        byte[] header = new byte[4];
        try (FileInputStream in = new FileInputStream(mp3)) {
            assertEquals(4, in.read(header));
        }
        // The 0xFE mask drops the lowest bit of the second byte, so either value of that bit
        // passes.
        assertEquals("frame sync and MPEG-1 layer III", 0xFFFA, ((header[0] & 0xFF) << 8 | header[1] & 0xFE));
        // For example, a third byte of 0x50 gives index 5 and 64 kbps, and 0x90 gives index 9 and
        // 128. Index 15 has no entry and throws ArrayIndexOutOfBoundsException.
        return MPEG1_LAYER3_KBPS[(header[2] & 0xFF) >> 4];
    }
}
