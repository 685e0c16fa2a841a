// Stand-in for the AudioWife library class of the same name: plays one audio Uri through
// android.media.MediaPlayer and keeps play/pause buttons, a seek bar and elapsed/total time views
// in step with it.
package nl.changer.audiowife;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class AudioWife {
    private static AudioWife instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private boolean prepared, playWhenPrepared;
    private View playView, pauseView;
    private SeekBar seekBar;
    private TextView runtimeView, totalTimeView;

    /** Moves the seek bar and elapsed time on while playing. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (player != null && player.isPlaying())
                handler.postDelayed(this, 500);
        }
    };

    public static AudioWife getInstance() {
        if (instance == null)
            instance = new AudioWife();
        return instance;
    }

    /** Drops any earlier player and prepares a new one from uri in the background. */
    public AudioWife init(Context context, Uri uri) {
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != player)
                    return;
                prepared = true;
                updateProgress();
                if (playWhenPrepared)
                    play();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != player)
                    return;
                handler.removeCallbacks(progressUpdater);
                updateProgress();
                updateButtons(false);
            }
        });
        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("AudioWife", "cannot prepare " + uri + ": " + e);
            release();
        }
        return this;
    }

    public AudioWife setPlayView(View view) {
        playView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        updateButtons(isPlaying());
        return this;
    }

    public AudioWife setPauseView(View view) {
        pauseView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });
        updateButtons(isPlaying());
        return this;
    }

    public AudioWife setSeekBar(SeekBar bar) {
        seekBar = bar;
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (fromUser && player != null && prepared) {
                    player.seekTo(progress);
                    if (runtimeView != null)
                        runtimeView.setText(time(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        updateProgress();
        return this;
    }

    public AudioWife setRuntimeView(TextView view) {
        runtimeView = view;
        updateProgress();
        return this;
    }

    public AudioWife setTotalTimeView(TextView view) {
        totalTimeView = view;
        updateProgress();
        return this;
    }

    /** Starts playing, or starts as soon as the player is prepared. */
    public void play() {
        if (player == null)
            return;
        if (!prepared) {
            playWhenPrepared = true;
            updateButtons(true);
            return;
        }
        playWhenPrepared = false;
        player.start();
        updateButtons(true);
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    public void pause() {
        playWhenPrepared = false;
        handler.removeCallbacks(progressUpdater);
        if (player != null && prepared && player.isPlaying())
            player.pause();
        updateButtons(false);
        updateProgress();
    }

    /** Frees the player; init makes a new one. */
    public void release() {
        handler.removeCallbacks(progressUpdater);
        if (player != null)
            player.release();
        player = null;
        prepared = false;
        playWhenPrepared = false;
    }

    private boolean isPlaying() {
        return player != null && (playWhenPrepared || prepared && player.isPlaying());
    }

    private void updateButtons(boolean playing) {
        if (playView != null)
            playView.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseView != null)
            pauseView.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void updateProgress() {
        if (player == null || !prepared)
            return;
        int position = player.getCurrentPosition(), duration = player.getDuration();
        if (seekBar != null) {
            seekBar.setMax(duration);
            seekBar.setProgress(position);
        }
        if (runtimeView != null)
            runtimeView.setText(time(position));
        if (totalTimeView != null)
            totalTimeView.setText(time(duration));
    }

    /** m:ss */
    private static String time(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }
}
