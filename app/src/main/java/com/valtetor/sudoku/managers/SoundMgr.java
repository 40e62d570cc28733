package com.valtetor.sudoku.managers;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku2.R;

/**
 * The app's sounds (SoundPool) and music (MediaPlayer) on res/raw, with the sound, music and
 * force-mute settings. Music track 1 plays on the menus, 2 on the game screen.
 */
public class SoundMgr {

    private static final String SOUND_ON = "spsm_001";
    private static final String MUSIC_ON = "spsm_002";
    private static final String FORCE_MUTE = "spsm_003";

    private final Context context;
    private final SoundPool soundPool;
    private final int click, hint, input, revert, win, lose, success, coins, error, spin;
    private MediaPlayer musicPlayer;
    private int musicTrack;
    private boolean pausedForAd;

    public SoundMgr(Context context) {
        this.context = context.getApplicationContext();
        soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        click = soundPool.load(this.context, R.raw.snd_click, 1);
        hint = soundPool.load(this.context, R.raw.snd_hint, 1);
        input = soundPool.load(this.context, R.raw.snd_input, 1);
        revert = soundPool.load(this.context, R.raw.snd_revert, 1);
        win = soundPool.load(this.context, R.raw.snd_win, 1);
        lose = soundPool.load(this.context, R.raw.snd_lose, 1);
        success = soundPool.load(this.context, R.raw.snd_success, 1);
        coins = soundPool.load(this.context, R.raw.snd_coins, 1);
        error = soundPool.load(this.context, R.raw.snd_error, 1);
        spin = soundPool.load(this.context, R.raw.snd_spin, 1);
    }

    /** The music track of the game screen. */
    public static int getMode() {
        return 2;
    }

    private void play(int soundId) {
        if (isSoundEnabled() && !isForceMuted() && !pausedForAd) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void playClickSound() { play(click); }

    public void playHint() { play(hint); }

    public void playInputSound() { play(input); }

    public void playRevertSound() { play(revert); }

    public void playWin() { play(win); }

    public void playLose() { play(lose); }

    public void playSuccess() { play(success); }

    public void playCoins() { play(coins); }

    public void playErrorSound() { play(error); }

    public void playSpinSound() { play(spin); }

    /** Resumes the current track (the menu's when none played yet). */
    public void playMusic() {
        playMusic(musicTrack == 0 ? 1 : musicTrack);
    }

    public void playMusic(int track) {
        if (track != musicTrack && musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        musicTrack = track;
        if (!isMusicEnabled() || isForceMuted() || pausedForAd) return;
        if (musicPlayer == null) {
            musicPlayer = MediaPlayer.create(context, track == 2 ? R.raw.music_2 : R.raw.music_1);
            if (musicPlayer == null) return;
            musicPlayer.setLooping(true);
        }
        if (!musicPlayer.isPlaying()) musicPlayer.start();
    }

    public void pauseMusic() {
        if (musicPlayer != null && musicPlayer.isPlaying()) musicPlayer.pause();
    }

    /** Silences sounds and music while a full-screen ad plays, and resumes them after it. */
    public void setPausedForAd(Context context, boolean paused) {
        pausedForAd = paused;
        if (paused) pauseMusic();
        else if (musicTrack != 0) playMusic();
    }

    public boolean isSoundEnabled() {
        return SoodexApp.getSpMgr().getBoolean(SOUND_ON, true);
    }

    public boolean isMusicEnabled() {
        return SoodexApp.getSpMgr().getBoolean(MUSIC_ON, true);
    }

    public boolean isForceMuted() {
        return SoodexApp.getSpMgr().getBoolean(FORCE_MUTE, false);
    }

    /** Whether ads are to play without sound too. */
    public boolean isMuted() {
        return isForceMuted() || !isSoundEnabled();
    }

    public void toggleSound() {
        SoodexApp.getSpMgr().putBoolean(SOUND_ON, !isSoundEnabled());
    }

    /** Switches the music off, or on with the given track. */
    public void toggleMusic(int track) {
        SoodexApp.getSpMgr().putBoolean(MUSIC_ON, !isMusicEnabled());
        if (isMusicEnabled()) playMusic(track);
        else pauseMusic();
    }

    public void toggleForceMute() {
        SoodexApp.getSpMgr().putBoolean(FORCE_MUTE, !isForceMuted());
        if (isForceMuted()) pauseMusic();
    }

    public int getSoundIcon() {
        return isSoundEnabled() ? R.drawable.sound_on : R.drawable.sound_off;
    }

    public int getMusicIcon() {
        return isMusicEnabled() ? R.drawable.music_on : R.drawable.music_off;
    }
}
