/*
 * Records the microphone to an MP3 file in a foreground service, reporting progress to
 * RecorderActivity. onStartCommand runs initNotification, initRecorder and start in that order,
 * because start uses the recorder and the timer thread uses mBuilder. The file is named from the
 * start time and placed under Include.ROOTPATH, and the bitrate comes from the "quality"
 * preference. While mIsRecording holds, run posts RECORDER_RUN to RecorderActivity.mHandler every
 * 100 ms with the elapsed time and refreshes the notification. Once the flag clears, it posts one
 * RECORDER_STOP with the file's details. The service cannot be bound, and onDestroy stops
 * recording and clears notifications.
 */
package xyz.bratedor.mp3recorder.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import xyz.bratedor.mp3recorder.R;
import xyz.bratedor.mp3recorder.activities.RecorderActivity;
import xyz.bratedor.mp3recorder.recorder.RecorderMp3;
import xyz.bratedor.mp3recorder.utils.Include;
import xyz.bratedor.mp3recorder.utils.Tools;

public class RecorderService extends Service implements Runnable {
    private final String TAG = this.getClass().getName();

    /**
     * Message.what codes: RUN carries "time", STOP carries "path", "title", "time" and "dateTime",
     * and ERROR carries no data.
     */
    public static final int RECORDER_ERROR = 0;
    public static final int RECORDER_RUN = 1;
    public static final int RECORDER_STOP = 2;
    private Thread mThread;
    private RecorderMp3 mRecorderMp3;

    /**
     * Volatile because stop() clears it on the main thread while run() polls it. It is set only
     * after the recorder has started.
     */
    private volatile boolean mIsRecording = false;

    private String mRecorderTitle;
    private String mRecorderPath;
    private long mRecorderDateTime;

    /**
     * The same id is used by startForeground and by each notify() in run(), so updates replace the
     * foreground notification rather than adding new ones.
     */
    private static final int NOTIFICATION_ID = 1;

    private NotificationCompat.Builder mBuilder;

    public RecorderService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initNotification();
        initRecorder();
        start();
        // The system does not recreate the service after killing it, so a recording never restarts
        // on its own.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop() joins the timer thread, so the final RECORDER_STOP message is posted before
        // notifications are cancelled.
        stop();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void initRecorder() {
        Tools.isFolderExists(Include.ROOTPATH);
        final Date date = new Date();
        // Taken from the same Date as the title, so the stored epoch milliseconds and the file
        // name describe the same moment.
        mRecorderDateTime = date.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // Fourteen digits from year to second on a 24-hour clock. The title also serves as the
        // file's base name.
        mRecorderTitle = dateFormat.format(date);

        mRecorderPath = Include.ROOTPATH + mRecorderTitle + Include.EXTENSION_MP3;
        File file = new File(mRecorderPath);
        mRecorderMp3 = new RecorderMp3(file, getQuality());
    }

    private void start() {
        try {
            // The flag and timer thread are set only after the recorder starts without throwing.
            if (!mRecorderMp3.isRecording()) {
                mRecorderMp3.start();
                mIsRecording = true;
                mThread = new Thread(this);
                mThread.start();
            }
        } catch (Exception exception) {
            // The flag stays false here, so a later stop() does nothing.
            mIsRecording = false;
            Message msg = Message.obtain(RecorderActivity.mHandler, RECORDER_ERROR);
            msg.sendToTarget();
            exception.printStackTrace();
        }
    }

    private void stop() {
        if (mIsRecording) {
            // The flag is cleared first so the timer loop ends. The join then waits until it has
            // posted RECORDER_STOP.
            mIsRecording = false;
            mRecorderMp3.stop();
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void initNotification() {
        Intent resultIntent = new Intent(this, RecorderActivity.class);
        // Tapping the notification opens RecorderActivity. FLAG_UPDATE_CURRENT reuses an existing
        // PendingIntent and replaces its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_mic_white_24px);
        mBuilder.setContentTitle(getString(R.string.notify_title));
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentIntent(resultPendingIntent);

        // Shows the notification and marks the service as foreground before recording starts,
        // which makes it less likely to be killed.
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    // Maps the "quality" preference ("1", "2", "3") to a bitrate in kbps, defaulting to 64
    private int getQuality() {
        SharedPreferences mySharedPreferences = getSharedPreferences(Include.SETTINGS_PREFERENCES, Activity.MODE_PRIVATE);
        String sQuality = mySharedPreferences.getString("quality", "2");
        int retQuality;
        // Unknown strings fall to the default case, giving 64.
        switch (sQuality) {
            case "1":
                retQuality = RecorderMp3.MP3_BIT_RATE_32;
                break;
            case "2":
                retQuality = RecorderMp3.MP3_BIT_RATE_64;
                break;
            case "3":
                retQuality = RecorderMp3.MP3_BIT_RATE_128;
                break;
            default:
                retQuality = RecorderMp3.MP3_BIT_RATE_64;
                break;
        }
        return retQuality;
    }

    @Override
    public void run() {
        long time = 0;
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the elapsed time.
        long startTime = SystemClock.elapsedRealtime();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle bundle = new Bundle();
        while (mIsRecording) {
            try {
                time = SystemClock.elapsedRealtime() - startTime;
                // The notification is rebuilt with the formatted elapsed time on every tick, about
                // ten times a second.
                manager.notify(RecorderService.NOTIFICATION_ID, mBuilder.setContentText(Tools.msecToString(time)).build());
                Message msg = Message.obtain(RecorderActivity.mHandler, RecorderService.RECORDER_RUN);
                // Each message gets its own bundle, as this thread goes on while earlier ones wait.
                Bundle tick = new Bundle();
                tick.putLong("time", time);
                msg.setData(tick);
                msg.sendToTarget();
                Thread.sleep(100);
            } catch (InterruptedException exception) {
                // An interrupt only cuts the sleep short. The loop continues while the flag is
                // set.
                exception.printStackTrace();
            }
        }
        // time holds the last tick's value, up to about 100 ms before the flag cleared, or 0 if
        // the loop never ran.
        Message msg = Message.obtain(RecorderActivity.mHandler, RecorderService.RECORDER_STOP);
        bundle.putString("path", mRecorderPath);
        bundle.putString("title", mRecorderTitle);
        bundle.putLong("time", time);
        bundle.putLong("dateTime", mRecorderDateTime);
        msg.setData(bundle);
        msg.sendToTarget();
    }
}
