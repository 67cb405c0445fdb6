/*
 * Shows a grid of sound icons that play short effects at an adjustable rate, ten background-music
 * buttons, volume and rate bars, and a hidden panel that slides in and out. onCreate wires the
 * seek bars, loads audio through sounds.initSounds, reads the shake and icon-size preferences,
 * starts the banner ad and finally builds the grid with fillIcons. Icon taps reach soundClick
 * through one shared listener that reads the icon's index from its tag, and a strong enough
 * accelerometer change replays the last tapped icon through the same path. Selection state lives
 * in the paired *Click indices, where -1 means nothing is selected; onPause stops music, clears
 * that selection and unregisters the sensor, and onResume registers it again.
 */
package net.torvono.soundbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Random;

/**
 * Acts as its own accelerometer listener, so onSensorChanged only runs between onResume and
 * onPause.
 */
public class MainActivity extends Activity implements SensorEventListener {
    private ImageView[] mIVSounds;
    private ImageView[] mIVBackSounds;
    private LinearLayout.LayoutParams mllParam;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private admob mAdmob;
    private Random r;
    private LinearLayout mLLMainIcons, mllicons, mllUp, mLLDown;
    private AudioManager audioManager;
    private View.OnClickListener mSoundClickListener;
    private SharedPreferences mPref;
    private SharedPreferences.Editor mPrefEditor;

    /**
     * Icon size in pixels, used as both icon width and row height.
     * onCreate overwrites it with the saved "vHight" value (default 120), and the size buttons
     * keep it within 60..300.
     */
    private int mIconIndex = 0, mIconSize = 70;
    private int mColumn, mMaxSounds, mIconsInRow, mScreenWidth;
    /**
     * Index of the highlighted sound icon and of the one before it; -1 means none has been tapped
     * yet. onSensorChanged reads mSoundCurrClick to know what to replay.
     */
    private int mSoundPrevClick = -1, mSoundCurrClick = -1;
    /**
     * Same pair for the background-music buttons; both fall back to -1 when a track is stopped by
     * tapping its button again or by onPause.
     */
    private int mBackMusicPrevClick = -1, mBackMusicCurrClick = -1;
    /**
     * Playback rate passed to sounds.playSound, kept in 0.3..2.0 by the rate bar.
     */
    private float mRate = 1;
    private boolean mShake = true;
    /**
     * lastUpdate throttles sensor processing; mLastPlay is the time of the latest soundClick, used
     * to keep shake replays at least 500 ms apart.
     */
    private long lastUpdate = 0, mLastPlay;
    /**
     * Previous accelerometer reading; it starts at zero, so the first processed sample is compared
     * against zero.
     */
    private float last_x, last_y, last_z;
    private float x, y, z;
    private View hiddenPanel;

    /**
     * One drawable per icon, 109 in all; an icon's position here is its index and tag. The last
     * entry is the random button, so only the first 108 map to their own sound.
     */
    private int[] mDrawIconId = {R.drawable.i001, R.drawable.i002, R.drawable.i003, R.drawable.i004,
            R.drawable.i005, R.drawable.i006, R.drawable.i007, R.drawable.i008, R.drawable.i009,
            R.drawable.i010, R.drawable.i011, R.drawable.i012, R.drawable.i013, R.drawable.i014,
            R.drawable.i015, R.drawable.i016, R.drawable.i017, R.drawable.i018, R.drawable.i019,
            R.drawable.i020, R.drawable.i021, R.drawable.i022, R.drawable.i023, R.drawable.i024,
            R.drawable.i025, R.drawable.i026, R.drawable.i027, R.drawable.i028, R.drawable.i029,
            R.drawable.i030, R.drawable.i031, R.drawable.i032, R.drawable.i033, R.drawable.i034,
            R.drawable.i035, R.drawable.i036, R.drawable.i037, R.drawable.i038, R.drawable.i039,
            R.drawable.i040, R.drawable.i041, R.drawable.i042, R.drawable.i043, R.drawable.i044,
            R.drawable.i045, R.drawable.i046, R.drawable.i047, R.drawable.i048, R.drawable.i049,
            R.drawable.i050, R.drawable.i051, R.drawable.i052, R.drawable.i053, R.drawable.i054,
            R.drawable.i055, R.drawable.i056, R.drawable.i057, R.drawable.i058, R.drawable.i059,
            R.drawable.i060, R.drawable.i061, R.drawable.i062, R.drawable.i063, R.drawable.i064,
            R.drawable.i065, R.drawable.i066, R.drawable.i067, R.drawable.i068, R.drawable.i069,
            R.drawable.i070, R.drawable.i071, R.drawable.i072, R.drawable.i073, R.drawable.i074,
            R.drawable.i075, R.drawable.i076, R.drawable.i077, R.drawable.i078, R.drawable.i079,
            R.drawable.i080, R.drawable.i081, R.drawable.i082, R.drawable.i083, R.drawable.i084,
            R.drawable.i085, R.drawable.i086, R.drawable.i087, R.drawable.i088, R.drawable.i089,
            R.drawable.i090, R.drawable.i091, R.drawable.i092, R.drawable.i093, R.drawable.i094,
            R.drawable.i095, R.drawable.i096, R.drawable.i097, R.drawable.i098, R.drawable.i099,
            R.drawable.i100, R.drawable.i101, R.drawable.i102, R.drawable.i103, R.drawable.i104,
            R.drawable.i105, R.drawable.i106, R.drawable.i107, R.drawable.i108, R.drawable.i109};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the ones matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.vote)).setShortcut('5', 'x');
        menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.more_apps));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 1:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=net.torvono.soundbox"));
                startActivity(intent);
                return true;
            case 2:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Rhomb+Apps"));
                startActivity(intent);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void openOptionsMenu() {
        // On screens larger than "large", pretend to be "large" while the menu opens
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature has to come before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        hiddenPanel = findViewById(R.id.hidden_panel);

        r = new Random();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        mScreenWidth = size.x;
        // mMaxSounds is the icon count, 109, including the random icon at the end.
        mMaxSounds = mDrawIconId.length;
        mIVSounds = new ImageView[mMaxSounds];
        // Ten slots, one per background track in sounds; BackMusicClick parses each button's tag
        // as an index into this array.
        mIVBackSounds = new ImageView[10];
        mIVBackSounds[0] = findViewById(R.id.ivBack1);
        mIVBackSounds[1] = findViewById(R.id.ivBack2);
        mIVBackSounds[2] = findViewById(R.id.ivBack3);
        mIVBackSounds[3] = findViewById(R.id.ivBack4);
        mIVBackSounds[4] = findViewById(R.id.ivBack5);
        mIVBackSounds[5] = findViewById(R.id.ivBack6);
        mIVBackSounds[6] = findViewById(R.id.ivBack7);
        mIVBackSounds[7] = findViewById(R.id.ivBack8);
        mIVBackSounds[8] = findViewById(R.id.ivBack9);
        mIVBackSounds[9] = findViewById(R.id.ivBack10);

        // find your container-LinearLayout
        mLLMainIcons = findViewById(R.id.llmainicon);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        SeekBar seekbar = findViewById(R.id.volBar);
        // The bar uses the device's own music-stream volume range, so its progress is used
        // directly as a volume index.
        seekbar.setMax(maxVolume);
        seekbar.setProgress(currentVolume);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Flags 0 means the change shows no system volume UI and plays no sound.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        progress, 0);
            }
        });

        seekbar = findViewById(R.id.rateBar);
        // Progress 0..20 maps to rate progress / 10, so the starting midpoint 10 is normal speed
        // 1.0.
        seekbar.setMax(20);
        seekbar.setProgress(10);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                mRate = progress / 10.0f;
                // Example: progress 2 gives 0.2, which is raised to 0.3; progress 20 gives 2.0.
                if (mRate < 0.3f) {
                    mRate = 0.3f;
                }
            }
        });

        // Shared by every sound icon, so each tap, and each shake replay through callOnClick, goes
        // through soundClick.
        mSoundClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                soundClick(v);
            }
        };

        sounds.getInstance();
        // Must run before any icon can be tapped, since playSound uses the pool and the sample ids
        // created here.
        sounds.initSounds(this);

        // Get sensor
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The listener is registered only in onResume, not here.
        mAccelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Preference file mySet holds vShake (shake replay on or off) and vHight (icon size in
        // pixels); each is written back with commit whenever it changes.
        mPref = getSharedPreferences("mySet", MODE_PRIVATE);
        mPrefEditor = mPref.edit();
        mShake = mPref.getBoolean("vShake", true);
        mIconSize = mPref.getInt("vHight", 120);
        ImageView iv = findViewById(R.id.ivShake);
        if (mShake) {
            iv.setImageResource(R.drawable.shakeon);
        } else {
            iv.setImageResource(R.drawable.shakeoff);
        }

        mllUp = findViewById(R.id.llUp);
        // The upper and lower strips both toggle the panel on touch-down, so either one opens or
        // closes it.
        mllUp.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        slideUpDown();
                }

                return false;
            }
        });

        mLLDown = findViewById(R.id.llDown);
        mLLDown.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        slideUpDown();
                }

                return false;
            }
        });

        mAdmob = new admob();
        // Must run before startBannerAds, which needs the activity and context it stores.
        mAdmob.setActivity(this);
        mAdmob.startBannerAds();
        // Needs mIconSize from preferences, so it runs last.
        fillIcons();
    }

    /**
     * Rebuilds the whole icon grid: it discards existing rows, creates a new ImageView per
     * drawable, then deals them into horizontal rows. Runs from onCreate and after each size
     * change.
     */
    private void fillIcons() {

        mLLMainIcons.removeAllViews();

        // mIconIndex is a field reused as the loop counter in both passes.
        for (mIconIndex = 0; mIconIndex < mMaxSounds; ) {
            mIVSounds[mIconIndex] = new ImageView(this);
            mIVSounds[mIconIndex].setImageResource(mDrawIconId[mIconIndex]);
            mIVSounds[mIconIndex].setAdjustViewBounds(true);
            mIVSounds[mIconIndex].setSoundEffectsEnabled(false);
            mllParam = new LinearLayout.LayoutParams(mIconSize,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Weight 1 lets the icons in a row share any width left over beyond mIconSize each.
            mllParam.weight = 1;
            mIVSounds[mIconIndex].setLayoutParams(mllParam);
            mIVSounds[mIconIndex].setOnClickListener(mSoundClickListener);
            // The tag is the icon's index as a string, parsed back by soundClick.
            mIVSounds[mIconIndex].setTag("" + mIconIndex);
            mIconIndex++;
        }

        // Compute how many icons can fit in a row
        mIconsInRow = (mScreenWidth / (mIconSize + 40) - 1);

        mColumn = 0;
        mIconIndex = 0;
        while (mIconIndex < mMaxSounds) {
            // A new row starts whenever mColumn has wrapped back to 0, so the last row may be only
            // partly filled.
            if (mColumn == 0) {
                mllicons = new LinearLayout(this);
                mllicons.setOrientation(LinearLayout.HORIZONTAL);

                mllParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, mIconSize);
                mllParam.gravity = Gravity.CENTER_HORIZONTAL;
                mllParam.setMargins(0, 20, 0, 20);

                mllicons.setLayoutParams(mllParam);
                mLLMainIcons.addView(mllicons);
            }

            mllicons.addView(mIVSounds[mIconIndex]);
            if (mColumn < mIconsInRow) {
                mColumn++;
            } else {
                mColumn = 0;
            }

            mIconIndex++;
        }
    }

    public void runMenu(View view) {
        openOptionsMenu();
    }

    /**
     * Flips shake replay, swaps its indicator image and saves the choice at once.
     */
    public void switchShakestate(View view) {
        // switch shake state
        mShake = !mShake;

        ImageView iv = findViewById(R.id.ivShake);
        if (mShake) {
            iv.setImageResource(R.drawable.shakeon);
        } else {
            iv.setImageResource(R.drawable.shakeoff);
        }

        mPrefEditor.putBoolean("vShake", mShake);
        mPrefEditor.commit();
    }

    /**
     * Restores the previously highlighted icon to full opacity, dims the tapped one to mark it
     * current, then plays that index at mRate. mLastPlay is stamped first, so onSensorChanged
     * waits 500 ms before another replay.
     */
    public void soundClick(View view) {
        mLastPlay = System.currentTimeMillis();
        if (mSoundCurrClick != -1) { // not first time
            mSoundPrevClick = mSoundCurrClick;
            mIVSounds[mSoundPrevClick].setAlpha(1.0f); // opaque
        }
        mSoundCurrClick = Integer.parseInt(view.getTag().toString());
        view.setAlpha(.5f);

        // Indices 0..107 play their own sample; the last icon, 108, plays r.nextInt(108), a random
        // sample 0..107, so a shake replay on it picks again.
        if (mSoundCurrClick != mMaxSounds - 1) {
            sounds.playSound(mSoundCurrClick, mRate);
        } else {// the last is random
            sounds.playSound(r.nextInt(mMaxSounds - 1), mRate);
        }
    }

    /**
     * Shrinks icons by 20 px with a floor of 60, saves the size and rebuilds the grid; for example
     * 70 becomes 60, not 50.
     */
    public void smallIcon(View view) {
        mIconSize = mIconSize - 20;
        if (mIconSize < 60) {
            mIconSize = 60;
        }
        mPrefEditor.putInt("vHight", mIconSize);
        mPrefEditor.commit();
        fillIcons();
    }

    /**
     * Grows icons by 20 px up to 300, for example 290 becomes 300; saved and rebuilt the same way.
     */
    public void bigIcon(View view) {
        mIconSize = mIconSize + 20;
        if (mIconSize > 300) {
            mIconSize = 300;
        }
        mPrefEditor.putInt("vHight", mIconSize);
        mPrefEditor.commit();
        fillIcons();
    }

    /**
     * Tapping the playing track's button again stops it and clears both indices; tapping another
     * button restores the old button's opacity, dims the new one and switches tracks.
     */
    public void BackMusicClick(View view) {
        if (mBackMusicCurrClick != -1) { // not first time
            mBackMusicPrevClick = mBackMusicCurrClick;
            mIVBackSounds[mBackMusicPrevClick].setAlpha(1.0f); // opaque
        }
        mBackMusicCurrClick = Integer.parseInt(view.getTag().toString());

        if (mBackMusicPrevClick == mBackMusicCurrClick) {
            mBackMusicPrevClick = mBackMusicCurrClick = -1;
            // stop back music
            sounds.stopBackMusic();
        } else {
            view.setAlpha(.5f);
            // start new music
            sounds.stopBackMusic();
            sounds.playBackMusic(mBackMusicCurrClick);
        }
    }

    /**
     * Visibility is set right after the animation starts, so isPanelShown reports the new state at
     * once.
     */
    public void slideUpDown() {
        if (!isPanelShown()) {
            // Show the panel
            Animation bottomUp = AnimationUtils.loadAnimation(this,
                    R.anim.bottom_up);

            hiddenPanel.startAnimation(bottomUp);
            hiddenPanel.setVisibility(View.VISIBLE);
        } else {
            // Hide the Panel

            Animation bottomDown = AnimationUtils.loadAnimation(this,
                    R.anim.bottom_down);

            hiddenPanel.startAnimation(bottomDown);
            hiddenPanel.setVisibility(View.GONE);
        }
    }

    private boolean isPanelShown() {
        return hiddenPanel.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // Directly close the app if the hidden panel is not shown
        if (isPanelShown()) {
            // Hide the Panel
            slideUpDown();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        sounds.stopBackMusic();
        // The stopped track's button is no longer selected, so its next tap starts it again.
        if (mBackMusicCurrClick != -1) {
            mIVBackSounds[mBackMusicCurrClick].setAlpha(1.0f);
            mBackMusicPrevClick = mBackMusicCurrClick = -1;
        }
        // No shake handling while paused; onResume registers the listener again.
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events may arrive faster than onSensorChanged uses them; any within 100 ms of the last
        // processed one are dropped.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onDestroy() {

        // Frees the banner and both audio players.
        mAdmob.destroyAds();
        sounds.releaseSP();
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();

        // only allow one update every 100ms.
        if ((curTime - lastUpdate) > 100) {
            // Time since the last processed sample, always over 100 ms here and very large on the
            // first event because lastUpdate starts at 0.
            long diffTime = (curTime - lastUpdate);
            lastUpdate = curTime;

            x = event.values[0];
            y = event.values[1];
            z = event.values[2];

            // Change in the sum of the three axes per ms, scaled by 10000. Example: a change of 12
            // over 100 ms gives 12 / 100 * 10000 = 1200, above the 1000 threshold; a change of 10
            // gives exactly 1000 and is ignored.
            float speed = (Math.abs(x + y + z - last_x - last_y - last_z)
                    / diffTime * 10000);

            // a shake replays the current sound
            if (speed > 1000 && (curTime - mLastPlay) > 500 && mShake
                    && mSoundCurrClick != -1) {
                // Replays through the icon's click listener, so soundClick runs again and restamps
                // mLastPlay.
                mIVSounds[mSoundCurrClick].callOnClick();
            }

            last_x = x;
            last_y = y;
            last_z = z;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
