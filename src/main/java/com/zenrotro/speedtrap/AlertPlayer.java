package com.zenrotro.speedtrap;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.zenrotro.speedtrap.speech.AudioFocusType;

/**
 * Playback class for the alert sound.
 *
 * <p> It plays an {@code Uri} pointing to a sound, requesting audio focus and reacting to
 * focus changes of other apps, and releases the underlying {@code MediaPlayer} when done.</p>
 *
 * @see AlertTask
 */
public class AlertPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnErrorListener {
    /** Singleton instance of this class. */
    private static AlertPlayer instance = null;

    /** AudioFocus manager instance to control how other apps share audio output focus. */
    private AudioManager audioManager;

    /**
     * Current {@link MediaPlayer} instance, might be {@code null} if no sound has been produced or
     * after the instance has been destroyed.
     */
    private MediaPlayer player;

    /** Constructor made private to assure that this class is a Singleton. */
    private AlertPlayer() {}

    /**
     * Returns the Singleton instance of this class, creating it if needed.
     *
     * @return          The Singleton instance of this {@code AlertPlayer}.
     */
    public static AlertPlayer getInstance() {
        // The instance is created on first call and shared by AlertTask and AlertStopTask.
        if (instance == null) {
            instance = new AlertPlayer();
        }
        return instance;
    }

    /**
     * Gives this class access to a working instance of {@link AudioManager}.
     *
     * @param context   {@code Context} used to get the audio service.
     */
    public void initAudioManager(Context context) {
        // This must be called before play or any focus callback, because audioManager is used
        // without a null check.
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Plays the audio file in {@code uri} for as many times as specified, after requesting audio
     * focus. Nothing is played if the focus is refused or the player can't be created.
     *
     * @param context              Context used to create the player.
     * @param uri                  Uri expected to point to a sound file.
     * @param repetitions          How many times should the sound be played.
     * @param focusType            Kind of audio focus to request.
     */
    public void play(Context context, Uri uri, final int repetitions, AudioFocusType focusType) {
        // Zero or negative repetitions return at once and leave any current sound playing.
        if (repetitions > 0) {
            // The previous sound is stopped and its focus given up first, so only one player
            // exists at a time.
            if (this.player != null) {
                try {
                    this.player.reset();
                    this.player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.audioManager.abandonAudioFocus(this);
                this.player = null;
            }

            int res;
            // TRANSIENT asks other apps to pause during the sound. Any other type lets them lower
            // their volume instead.
            if (focusType == AudioFocusType.TRANSIENT) // Others pause during the sound, else they duck
                res = this.audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            else
                res = this.audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            // When focus is refused, nothing is created and player stays null.
            if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                return;
            }

            try {
                this.player = MediaPlayer.create(context, uri);
            }
            catch (Exception e) {
                this.audioManager.abandonAudioFocus(this);
                return;
            }
            // MediaPlayer.create returns null when the uri cannot be prepared, so the focus just
            // gained is given back.
            if (player == null) {
                this.audioManager.abandonAudioFocus(this);
                return;
            }
            // The first play comes from start(), so only repetitions - 1 restarts remain. For
            // example, 3 repetitions leave 2 restarts.
            RepeatListener listener = new RepeatListener(repetitions - 1);
            this.player.setOnCompletionListener(listener);
            this.player.setOnSeekCompleteListener(listener);
            this.player.setLooping(false);
            this.player.setOnErrorListener(this);
            try {
                this.player.start();
            }
            catch (Exception e) {
                // A failed start gives up focus, but the created player is kept until the next
                // play or error.
                e.printStackTrace();
                this.audioManager.abandonAudioFocus(this);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            this.player.reset();
            this.player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.audioManager.abandonAudioFocus(this);
        this.player = null;
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Focus coming back resumes a paused sound and restores full volume after ducking.
            case AudioManager.AUDIOFOCUS_GAIN:
                try {
                    if (this.player != null) {
                        if (!this.player.isPlaying())
                            this.player.start();
                        this.player.setVolume(1.0f, 1.0f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // A permanent loss ends the sound for good instead of waiting for focus to return.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (this.player != null) {
                    try {
                        this.player.reset();
                        this.player.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.player = null;
                }
                this.audioManager.abandonAudioFocus(this);
                break;
            // While ducking, the volume drops to 20% and is restored on the next focus gain.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (this.player != null && this.player.isPlaying())
                        this.player.setVolume(0.2f, 0.2f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // A transient loss only pauses playback, and AUDIOFOCUS_GAIN resumes it.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                try {
                    if (this.player != null && this.player.isPlaying())
                        this.player.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /** Restarts the sound until the requested repetitions are done, then releases the player. */
    private class RepeatListener implements MediaPlayer.OnCompletionListener,
                                            MediaPlayer.OnSeekCompleteListener {
        private int repeatsLeft;
        /**
         * This is set when onCompletion restarts playback, so a seek-complete event caused by that
         * restart does not count as another repetition.
         */
        private boolean restarting;

        public RepeatListener(int repetitions) {
            this.repeatsLeft = repetitions;
            this.restarting = false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (AlertPlayer.this.player != null) {
                // Each restart uses one repetition. When none are left, the player is released and
                // focus given up.
                if (this.repeatsLeft > 0) {
                    try {
                        this.restarting = true;
                        AlertPlayer.this.player.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.repeatsLeft--;
                } else {
                    try {
                        AlertPlayer.this.player.reset();
                        AlertPlayer.this.player.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertPlayer.this.audioManager.abandonAudioFocus(AlertPlayer.this);
                    AlertPlayer.this.player = null;
                }
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // A seek that is not part of a restart replays the sound or finishes, like a
            // completion. stop() requires prepare() before start() can run again.
            if (AlertPlayer.this.player != null && !this.restarting) {
                if (this.repeatsLeft > 0) {
                    try {
                        AlertPlayer.this.player.stop();
                        AlertPlayer.this.player.prepare();
                        AlertPlayer.this.player.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.repeatsLeft--;
                } else {
                    try {
                        AlertPlayer.this.player.reset();
                        AlertPlayer.this.player.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AlertPlayer.this.audioManager.abandonAudioFocus(AlertPlayer.this);
                    AlertPlayer.this.player = null;
                }
            }
            // The flag is cleared after every seek, so only the seek right after a restart is
            // ignored.
            restarting = false;
        }
    }
}
