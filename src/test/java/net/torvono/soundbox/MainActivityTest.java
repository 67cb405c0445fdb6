/*
 * Drives MainActivity through its real views under Robolectric, with no direct calls into the
 * activity. Before each test, start() installs a fake accelerometer and media decoder, resets the
 * static sounds.loaded flag and launches through Launch.start(). A test may call launch() again to
 * model a restart and check what the app keeps between launches. The helpers locate icons in the
 * row-based grid, dispatch touches, keys and sensor readings, and count the playbacks that the
 * SoundPool shadow records.
 */
package net.torvono.soundbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Each job of the app, used through its own views, with the activity started as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The create listener fills this list in creation order, so players.get(0) is the first
     * MediaPlayer the activity made during the test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private SensorManager sensors;
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;
    private SoundPool pool;

    @Before
    public void start() throws Exception {
        // The device's accelerometer and track decoder, which Robolectric does not have.
        sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Every source is reported as 1000 ms long with no preparation delay, so the activity's
        // players can prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // As in a new process: the tests share the app's static fields.
        ReflectionHelpers.setStaticField(sounds.class, "loaded", false);
        launch();
    }

    private void launch() throws ClassNotFoundException {
        // Each call replaces controller, activity and pool without destroying the previous
        // activity, so any view or shadow taken earlier must be looked up again.
        controller = Launch.start();
        activity = (MainActivity) controller.get();
        // The pool is read after the launch, so it is whatever sounds.sp holds once the activity
        // is up.
        pool = ReflectionHelpers.getStaticField(sounds.class, "sp");
    }

    /** The device's decoder reporting a loaded sound. */
    private ShadowSoundPool loaded() {
        // Only one completion, for s001, is reported. The tests below still expect icons with
        // other sounds to play after it.
        shadowOf(pool).notifyResourceLoaded(R.raw.s001, true);
        return shadowOf(pool);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private ViewGroup grid() {
        return view(R.id.llmainicon);
    }

    private View icon(int index) {
        // The row length comes from the first row, and the last row may be shorter. For example,
        // with 3 icons per row, index 108 is row 36, column 0.
        int perRow = ((ViewGroup) grid().getChildAt(0)).getChildCount();
        return ((ViewGroup) grid().getChildAt(index / perRow)).getChildAt(index % perRow);
    }

    /**
     * Checks that the first row's height matches the icon size, and that index 108, the 109th and
     * last icon, carries tag "108", which shows the grid still holds every icon.
     */
    private void assertRows(int rows, int iconSize) {
        assertEquals(rows, grid().getChildCount());
        assertEquals(iconSize, grid().getChildAt(0).getLayoutParams().height);
        assertEquals("108", icon(108).getTag());
    }

    private void touch(int id) {
        // Only an ACTION_DOWN at (0,0) is sent with no matching UP, so the handles are expected to
        // act on the press alone.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private void pressBack() {
        // Both events are needed because Activity handles back on the key's release, after
        // tracking it from the down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** An accelerometer reading a little over the 100 ms the activity waits between readings. */
    private void accelerate(float x) throws InterruptedException {
        // The event timestamp is always 0, so only this real 110 ms sleep separates one reading
        // from the next.
        Thread.sleep(110);
        // Only x varies while gravity stays on z. In the tests a jump of 42 or 50 in x counts as a
        // shake and a jump of 8 does not.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, 0, 9.8f}).setTimestamp(0).build());
    }

    private int plays(ShadowSoundPool sounds, int resId) {
        return sounds.getResourcePlaybacks(resId).size();
    }

    @Test
    public void startsFullScreenWithTheWholeGridAndTheBanner() {
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 55 rows at the default size of 120 means two icons per row for 109 icons.
        assertRows(55, 120);
        assertEquals(View.GONE, view(R.id.hidden_panel).getVisibility());
        assertTrue(((ViewGroup) view(R.id.admob_banner_layout)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void tapPlaysTheIconsSoundOnceLoadedAndDimsIt() {
        // This click comes before the load event and produces no playback, so taps made before
        // loading are dropped rather than queued.
        icon(4).performClick();
        ShadowSoundPool sounds = loaded();
        assertFalse(sounds.wasResourcePlayed(R.raw.s005));

        icon(4).performClick();
        // Icon indexes are zero-based and sound names one-based, so index 4 plays s005, at rate
        // 1.0 with the bar at its default.
        assertEquals(1.0f, sounds.getResourcePlaybacks(R.raw.s005).get(0).rate, 0);
        // Only the last played icon is dimmed; playing another one restores the previous icon to
        // full alpha.
        assertEquals(.5f, icon(4).getAlpha(), 0);
        icon(7).performClick();
        assertTrue(sounds.wasResourcePlayed(R.raw.s008));
        assertEquals(1f, icon(4).getAlpha(), 0);
        assertEquals(.5f, icon(7).getAlpha(), 0);
    }

    @Test
    public void lastIconPlaysARandomSoundOfTheOthers() {
        ShadowSoundPool sounds = loaded();
        List<Integer> bounds = new ArrayList<>();
        // This replaces the activity's Random field r. Returning bound - 1 picks the highest
        // allowed value. The recorded bound of 108 shows a single draw over indexes 0..107, so the
        // last icon never picks itself, and the value 107 plays s108.
        ReflectionHelpers.setField(activity, "r", new Random() {
            @Override
            public int nextInt(int bound) {
                bounds.add(bound);
                return bound - 1;
            }
        });
        icon(108).performClick();
        assertEquals(List.of(108), bounds);
        assertTrue(sounds.wasResourcePlayed(R.raw.s108));
    }

    @Test
    public void rateBarSetsTheRateWithAFloor() {
        ShadowSoundPool sounds = loaded();
        SeekBar rate = view(R.id.rateBar);
        // Progress maps to rate as progress / 10. So 15 gives 1.5, while 2 would give 0.2 but
        // plays at 0.3, the floor.
        assertEquals(20, rate.getMax());
        rate.setProgress(15);
        icon(0).performClick();
        rate.setProgress(2);
        icon(0).performClick();
        assertEquals(1.5f, sounds.getResourcePlaybacks(R.raw.s001).get(0).rate, 1e-6);
        assertEquals(.3f, sounds.getResourcePlaybacks(R.raw.s001).get(1).rate, 1e-6);
    }

    @Test
    public void volumeBarSetsTheMusicVolume() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = view(R.id.volBar);
        // The bar's range equals the music stream's maximum, and its progress is written directly
        // as the stream volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void musicButtonsPlaySwitchAndStopTheirLoopingTracks() {
        // The first button creates a looping back1 player. Choosing another button releases that
        // player (END) and creates a new one. Clicking the playing button again releases it
        // without creating a third player.
        view(R.id.ivBack1).performClick();
        MediaPlayer first = players.get(0);
        assertEquals(R.raw.back1, shadowOf(first).getSourceResId());
        assertTrue(first.isPlaying() && first.isLooping());
        assertEquals(.5f, view(R.id.ivBack1).getAlpha(), 0);

        view(R.id.ivBack10).performClick();
        MediaPlayer second = players.get(1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(R.raw.back10, shadowOf(second).getSourceResId());
        assertTrue(second.isPlaying() && second.isLooping());
        assertEquals(1f, view(R.id.ivBack1).getAlpha(), 0);
        assertEquals(.5f, view(R.id.ivBack10).getAlpha(), 0);

        view(R.id.ivBack10).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertEquals(1f, view(R.id.ivBack10).getAlpha(), 0);
        assertEquals(2, players.size());
    }

    @Test
    public void shakeSwitchTurnsOffAndOnAndIsKept() throws Exception {
        // The first click turns shake off, which shows it starts on. Each relaunch then checks
        // that the last state was kept.
        view(R.id.ivShake).performClick();
        launch();
        ImageView shake = view(R.id.ivShake);
        // The resource that the drawable was created from tells which switch image is showing.
        assertEquals(R.drawable.shakeoff, shadowOf(shake.getDrawable()).getCreatedFromResId());
        shake.performClick();
        assertEquals(R.drawable.shakeon, shadowOf(shake.getDrawable()).getCreatedFromResId());
        launch();
        assertEquals(R.drawable.shakeon,
                shadowOf(((ImageView) view(R.id.ivShake)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shakeReplaysTheLastTappedIcon() throws Exception {
        ShadowSoundPool sounds = loaded();
        icon(3).performClick();
        // A replay needs more than 500 ms since the last play. The readings 0 then 50 give a jump
        // of 50 in x.
        Thread.sleep(500);
        accelerate(0);
        accelerate(50);
        assertEquals(2, plays(sounds, R.raw.s004));
    }

    @Test
    public void shakeNeedsATapTheSwitchAStrongMoveAndAGapAfterAPlay() throws Exception {
        ShadowSoundPool sounds = loaded();
        // This strong move comes before any tap, so there is nothing to replay.
        accelerate(0);
        accelerate(50);
        icon(3).performClick();
        accelerate(0); // within 500 ms of the tap
        assertEquals(1, plays(sounds, R.raw.s004));
        Thread.sleep(500);
        accelerate(0);
        accelerate(8); // under the threshold
        assertEquals(1, plays(sounds, R.raw.s004));
        // The jump from 8 to 50 is 42, enough to replay s004 once the gap has passed.
        accelerate(50);
        accelerate(0); // within 500 ms of the replay
        assertEquals(2, plays(sounds, R.raw.s004));
        // With the switch off, even strong moves after a long enough gap replay nothing.
        view(R.id.ivShake).performClick();
        Thread.sleep(500);
        accelerate(50);
        accelerate(0);
        assertEquals(2, plays(sounds, R.raw.s004));
    }

    @Test
    public void sizeButtonsResizeTheGrid() {
        // The step is 20 px. Bigger icons go 120 → 140, at one icon per row (109 rows); three
        // smaller steps go 140 → 120 → 100 → 80, at two per row.
        view(R.id.bigIcon).performClick();
        assertRows(109, 140);
        view(R.id.smallIcon).performClick();
        view(R.id.smallIcon).performClick();
        view(R.id.smallIcon).performClick();
        assertRows(55, 80);
    }

    @Test
    public void sizeStaysWithin60And300AndIsKept() throws Exception {
        // From 120, four steps give 100, 80, 60 and then 60 again, held by the floor, with three
        // icons per row (37 rows). From 60, twelve bigger steps would reach 300 exactly, so the
        // thirteenth checks the ceiling.
        for (int i = 0; i < 4; i++) {
            view(R.id.smallIcon).performClick();
        }
        assertRows(37, 60);
        launch();
        assertRows(37, 60);
        for (int i = 0; i < 13; i++) {
            view(R.id.bigIcon).performClick();
        }
        assertRows(109, 300);
        launch();
        assertRows(109, 300);
    }

    @Test
    public void handlesSlideThePanelAndBackHidesItBeforeClosing() {
        // Back with the panel shown only hides it; a second back finishes the activity.
        touch(R.id.llUp);
        assertEquals(View.VISIBLE, view(R.id.hidden_panel).getVisibility());
        touch(R.id.llDown);
        assertEquals(View.GONE, view(R.id.hidden_panel).getVisibility());

        touch(R.id.llUp);
        pressBack();
        assertEquals(View.GONE, view(R.id.hidden_panel).getVisibility());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuButtonOpensTheMenuAndItsItemsOpenTheStore() {
        // No public call reports whether the options panel is open, so the window's panel state is
        // read by reflection; the false argument asks it not to create one.
        view(R.id.runMenu).performClick();
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ClassParameter.from(boolean.class, false));
        assertTrue(ReflectionHelpers.<Boolean>getField(panel, "isOpen"));
        Menu menu = ReflectionHelpers.getField(panel, "menu");
        assertEquals(activity.getString(R.string.vote), menu.findItem(1).getTitle());
        assertEquals(activity.getString(R.string.more_apps), menu.findItem(2).getTitle());

        // The shadow records the started intent instead of launching it. Item 1 opens the app's
        // store page and item 2 the developer's page.
        shadowOf(activity).clickMenuItem(1);
        assertEquals("market://details?id=net.torvono.soundbox",
                shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(2);
        assertEquals("https://play.google.com/store/apps/developer?id=Rhomb+Apps",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void bannerLoadsIntoItsLayoutAndIsDestroyedOnClose() {
        // The stub AdView paints a background on loadAd and clears it on destroy, so the
        // background shows both calls happened. The height of 50 is SMART_BANNER's 50 dp at
        // Robolectric's default density of 1.
        AdView banner = (AdView) ((ViewGroup) view(R.id.admob_banner_layout)).getChildAt(0);
        assertNotNull(banner.getBackground());
        assertEquals(50, banner.getHeight());
        controller.pause().stop().destroy();
        assertNull(banner.getBackground());
    }

    @Test
    public void pauseStopsMusicAndShakeResumeListensAgainCloseReleasesSounds() {
        // A track is started first so that the pause has music to stop.
        view(R.id.ivBack3).performClick();
        assertTrue(shadowOf(sensors).hasListener(activity));
        controller.pause();
        assertFalse(players.get(0).isPlaying());
        assertFalse(shadowOf(sensors).hasListener(activity));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(activity));
        controller.pause().stop().destroy();
        // The static pool's internal state field is read to show that closing the activity
        // released it.
        assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED,
                (int) ReflectionHelpers.getField(pool, "mState"));
    }
}
