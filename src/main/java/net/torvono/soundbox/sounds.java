/*
 * Holds all audio state in static fields: a 20-stream SoundPool with 108 short effects and one
 * looping MediaPlayer for background tracks. initSounds must run first; it stores the context and
 * queues every effect for loading. playSound and the back-music methods then index the resource
 * arrays directly, and releaseSP frees both players at shutdown. At most one background player
 * exists at a time, and stopBackMusic discards it so the next playBackMusic can create another.
 */
package net.torvono.soundbox;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

public class sounds {
	private static Context mContext;
	private static SoundPool sp;
	private static sounds _instance;
	private static MediaPlayer backMusic;
	private static int mLoadIndex = 0;
	/**
	 * Ten looping tracks, indexed by the background-music button's tag.
	 */
	private static int[] mBackMusicId = { R.raw.back1, R.raw.back2,
			R.raw.back3, R.raw.back4, R.raw.back5, R.raw.back6, R.raw.back7,
			R.raw.back8, R.raw.back9, R.raw.back10 };
	/**
	 * 108 effects in icon order; index i plays for icon i.
	 */
	private static int[] mSoundsId = { R.raw.s001, R.raw.s002, R.raw.s003,
			R.raw.s004, R.raw.s005, R.raw.s006, R.raw.s007, R.raw.s008,
			R.raw.s009, R.raw.s010, R.raw.s011, R.raw.s012, R.raw.s013,
			R.raw.s014, R.raw.s015, R.raw.s016, R.raw.s017, R.raw.s018,
			R.raw.s019, R.raw.s020, R.raw.s021, R.raw.s022, R.raw.s023,
			R.raw.s024, R.raw.s025, R.raw.s026, R.raw.s027, R.raw.s028,
			R.raw.s029, R.raw.s030, R.raw.s031, R.raw.s032, R.raw.s033,
			R.raw.s034, R.raw.s035, R.raw.s036, R.raw.s037, R.raw.s038,
			R.raw.s039, R.raw.s040, R.raw.s041, R.raw.s042, R.raw.s043,
			R.raw.s044, R.raw.s045, R.raw.s046, R.raw.s047, R.raw.s048,
			R.raw.s049, R.raw.s050, R.raw.s051, R.raw.s052, R.raw.s053,
			R.raw.s054, R.raw.s055, R.raw.s056, R.raw.s057, R.raw.s058,
			R.raw.s059, R.raw.s060, R.raw.s061, R.raw.s062, R.raw.s063,
			R.raw.s064, R.raw.s065, R.raw.s066, R.raw.s067, R.raw.s068,
			R.raw.s069, R.raw.s070, R.raw.s071, R.raw.s072, R.raw.s073,
			R.raw.s074, R.raw.s075, R.raw.s076, R.raw.s077, R.raw.s078,
			R.raw.s079, R.raw.s080, R.raw.s081, R.raw.s082, R.raw.s083,
			R.raw.s084, R.raw.s085, R.raw.s086, R.raw.s087, R.raw.s088,
			R.raw.s089, R.raw.s090, R.raw.s091, R.raw.s092, R.raw.s093,
			R.raw.s094, R.raw.s095, R.raw.s096, R.raw.s097, R.raw.s098,
			R.raw.s099, R.raw.s100, R.raw.s101, R.raw.s102, R.raw.s103,
			R.raw.s104, R.raw.s105, R.raw.s106, R.raw.s107, R.raw.s108 };
	private static int[] sSounds;
	private static boolean loaded = false;
	private sounds() {
	}

	public static synchronized sounds getInstance() {
		if (_instance == null) {
			_instance = new sounds();
		}
		return _instance;
	}
	
	public static void playBackMusic(int index) {
		// A player is only created when none exists; otherwise the existing one restarts and index
		// is ignored, so callers stop first to switch tracks.
		if (backMusic == null) {
			backMusic = MediaPlayer.create(mContext,
					mBackMusicId[index]);
		}
		backMusic.setLooping(true);
		backMusic.start();
	}

	public static void pauseBackMusic() {
		if (backMusic != null) {
			backMusic.pause();
		}
	}

	public static void stopBackMusic() {

		if (backMusic != null) {
			backMusic.stop();
			backMusic.release();
			backMusic = null;
		}
	}

	public static void initSounds(Context context) {
		mContext = context;
		// sound pool
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			sp = new SoundPool.Builder().setMaxStreams(20).build();
		} else {
			//deprecation warnings
			sp = new SoundPool(20, AudioManager.STREAM_MUSIC, 1);
		}
		sSounds = new int[mSoundsId.length];
		for (mLoadIndex = 0; mLoadIndex < mSoundsId.length; mLoadIndex++) {
			// sp.load returns a pool sample id, kept at the same index so playSound can map an
			// icon index to it.
			sSounds[mLoadIndex] = sp.load(context, mSoundsId[mLoadIndex], 1);
		}
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// The flag flips on the first completion callback, whichever sample it reports.
				loaded = true;
			}
		});
	}

	public static void playSound(int soundID, float rate) {
		// Requests made before that first callback are silently dropped.
		if (loaded) {
			sp.play(sSounds[soundID], 1f, 1f, 0, 0, rate);
		}
	}

	public static void releaseSP() {
		if (sp != null) {
			sp.release();
		}
		if (backMusic != null) {
			backMusic.release();
		}
	}
}
