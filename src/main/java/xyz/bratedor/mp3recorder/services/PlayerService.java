/*
 * Plays one audio file, named by the "path" extra of the binding intent, for PlayerActivity.
 * onBind prepares the MediaPlayer synchronously and posts PLAYER_READY with the "duration", or
 * PLAYER_ERROR, to PlayerActivity.mHandler. The client reaches start, pause and seekTo through
 * PlayerBinder.getService. start launches a polling thread (run) that posts the position while
 * mIsPlaying holds. pause and the completion listener clear that flag, so the thread ends. Every
 * status update goes through sendMessage to the static handler, and onDestroy pauses before
 * releasing the player.
 */
package xyz.bratedor.mp3recorder.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import java.io.IOException;

import xyz.bratedor.mp3recorder.activities.PlayerActivity;

public class PlayerService extends Service implements Runnable {

    private final String TAG = this.getClass().getName();

    /**
     * Sent as Message.what. READY carries "duration", while START and PAUSE carry "seek", both in
     * milliseconds.
     */
    public static final int PLAYER_READY = 0;
    public static final int PLAYER_START = 1;
    public static final int PLAYER_PAUSE = 2;
    public static final int PLAYER_STOP = 3;
    public static final int PLAYER_ERROR = -1;


    private final PlayerBinder mPlayerBinder = new PlayerBinder();
    private MediaPlayer mMediaPlayer;
    private Thread mThread;
    /**
     * Volatile because it is written on the caller's thread and in the completion callback, but
     * read by the polling thread, whose loop it alone stops.
     */
    private volatile boolean mIsPlaying = false;

    public PlayerService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        String path = intent.getStringExtra("path");
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The polling loop sees the cleared flag on its next check and exits.
                    mIsPlaying = false;
                    sendMessage(null, PLAYER_STOP);
                }
            });
            Bundle bundle = new Bundle();
            bundle.putInt("duration", mMediaPlayer.getDuration());
            sendMessage(bundle, PLAYER_READY);
        } catch (IOException e) {
            sendMessage(null, PLAYER_ERROR);
            e.printStackTrace();
        }

        return mPlayerBinder;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void start() {
        // Assumes onBind prepared the player without error; mMediaPlayer is otherwise not ready.
        mMediaPlayer.start();
        mIsPlaying = true;
        mThread = new Thread(this);
        mThread.start();
    }

    public void pause() {
        if (mIsPlaying) {
            mMediaPlayer.pause();
            mIsPlaying = false;
            try {
                // Waiting for the polling thread, up to one 100 ms sleep, ensures no PLAYER_START
                // message is posted after the PLAYER_PAUSE below.
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            bundle.putInt("seek", mMediaPlayer.getCurrentPosition());
            sendMessage(bundle, PLAYER_PAUSE);
        }
    }

    public void seekTo(int seek) {
        mMediaPlayer.seekTo(seek);
    }

    @Override
    public void onDestroy() {
        // Stops the polling thread first, so it no longer reads the position while the player is
        // being released.
        pause();
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;
        super.onDestroy();
    }

    private void sendMessage(Bundle bundle, int what) {
        Message msg = Message.obtain(PlayerActivity.mHandler, what);
        if (bundle != null) {
            msg.setData(bundle);
        }
        msg.sendToTarget();
    }

    // Reports the playback position to the activity every 100 ms while playing
    @Override
    public void run() {
        while (mIsPlaying) {
            Bundle bundle = new Bundle();
            bundle.putInt("seek", mMediaPlayer.getCurrentPosition());
            sendMessage(bundle, PLAYER_START);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    public class PlayerBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
