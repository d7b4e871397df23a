package com.android.longeffect;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.sysavel.DoubleUCasino.Logger;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Long sound effects: one MediaPlayer per key, where the key is the sound's path (an asset, or a
 * file when it starts with "/"). Each player plays at its own volume times the main volume.
 */
public class CLongEffectSound {
	/**
	 * Tag for Logger.e lines about sounds that fail to load.
	 */
	private static final String TAG = CLongEffectSound.class.getSimpleName();

	private final Context mContext;
	/**
	 * Holds only players that prepared. A key whose load failed stays absent, so each later call
	 * tries the load again.
	 */
	private final HashMap<String, MediaPlayer> mPlayers = new HashMap<String, MediaPlayer>();
	private final HashMap<String, Float> mVolumes = new HashMap<String, Float>();
	/**
	 * Keys paused by pauseLongEffect. Resume starts only these, so a stopped or never-played sound
	 * stays silent.
	 */
	private final HashSet<String> mPaused = new HashSet<String>();
	private float mMainVolume = 1.0f;

	public CLongEffectSound(Context context) {
		mContext = context;
	}

	/**
	 * Returns the cached player, or loads and prepares one synchronously at volume 1.0 times the
	 * main volume. Returns null when loading fails.
	 */
	private MediaPlayer getPlayer(String key) {
		MediaPlayer player = mPlayers.get(key);
		if (player != null)
			return player;
		try {
			player = new MediaPlayer();
			if (key.startsWith("/")) {
				player.setDataSource(key);
			} else {
				AssetFileDescriptor fd = mContext.getAssets().openFd(key);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer allows the descriptor to be closed once setDataSource has returned.
				fd.close();
			}
			player.prepare();
		} catch (Exception e) {
			Logger.e(TAG, "cannot load " + key + ": " + e);
			player.release();
			return null;
		}
		mPlayers.put(key, player);
		mVolumes.put(key, 1.0f);
		applyVolume(key);
		return player;
	}

	private void applyVolume(String key) {
		// Each channel gets the per-key volume times the main volume, e.g. 0.4 × 0.5 = 0.2.
		float volume = mVolumes.get(key) * mMainVolume;
		mPlayers.get(key).setVolume(volume, volume);
	}

	public void preloadLongEffect(String key) {
		getPlayer(key);
	}

	public void playLongEffect(String key, boolean isLoop) {
		MediaPlayer player = getPlayer(key);
		if (player == null)
			return;
		mPaused.remove(key);
		player.setLooping(isLoop);
		// Playing always starts from 0, even for a sound that is already playing.
		player.seekTo(0);
		player.start();
	}

	public void playAllLongEffect(boolean isLoop) {
		for (String key : mPlayers.keySet())
			playLongEffect(key, isLoop);
	}

	public void pauseLongEffect(String key) {
		MediaPlayer player = mPlayers.get(key);
		if (player != null && player.isPlaying()) {
			player.pause();
			mPaused.add(key);
		}
	}

	public void pauseAllLongEffect() {
		for (String key : mPlayers.keySet())
			pauseLongEffect(key);
	}

	public void resumeLongEffect(String key) {
		MediaPlayer player = mPlayers.get(key);
		// remove is true only for keys paused here, and it also clears the mark.
		if (player != null && mPaused.remove(key))
			player.start();
	}

	public void resumeAllLongEffect() {
		for (String key : mPlayers.keySet())
			resumeLongEffect(key);
	}

	public void stopLongEffect(String key) {
		MediaPlayer player = mPlayers.get(key);
		mPaused.remove(key);
		if (player != null && player.isPlaying()) {
			// Stop is a pause plus a rewind, so the player stays prepared for the next play.
			player.pause();
			player.seekTo(0);
		}
	}

	public void stopAllLongEffect() {
		for (String key : mPlayers.keySet())
			stopLongEffect(key);
	}

	public boolean isLongEffectPlaying() {
		for (MediaPlayer player : mPlayers.values()) {
			if (player.isPlaying())
				return true;
		}
		return false;
	}

	public float getLongEffectMainVolume() {
		return mMainVolume;
	}

	public void setLongEffectMainVolume(float volume) {
		// The value is stored even when no players are loaded; getPlayer applies it to players
		// created later.
		mMainVolume = volume;
		for (String key : mPlayers.keySet())
			applyVolume(key);
	}

	public void setLongEffectVolume(float volume, String key) {
		// Loads the sound first if needed. A key that cannot load keeps no volume.
		if (getPlayer(key) == null)
			return;
		mVolumes.put(key, volume);
		applyVolume(key);
	}

	/**
	 * Releases every player and forgets all state; any key loads again on its next use.
	 */
	public void end() {
		for (MediaPlayer player : mPlayers.values())
			player.release();
		mPlayers.clear();
		mVolumes.clear();
		mPaused.clear();
	}
}
