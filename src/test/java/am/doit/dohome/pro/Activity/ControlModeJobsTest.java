package am.doit.dohome.pro.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static am.doit.dohome.pro.TestDevice.idle;

import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Service.BulbMicrophoneService;
import am.doit.dohome.pro.Service.Music.BulbMusicService;
import am.doit.dohome.pro.Service.Music.MusicActivity;
import am.doit.dohome.pro.TestDevice;
import am.doit.dohome.pro.Utilities.AudioRecordUtil;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The bulb screen's mode tab (quick modes, custom effects, mic, music, shake) sends
 * what the chosen mode makes of the light to the device played by TestDevice on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControlModeJobsTest.DeviceVisualizer.class)
public class ControlModeJobsTest {
    private static final String OP = "cmd=ctrl&devices={[%s]}&op=%s\r\n";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestDevice device = new TestDevice();
    private ActivityController<Ui4_DeviceControlActivity> controller;
    private BulbMusicService music;
    private ActivityController<MusicActivity> page;

    @Before
    public void setUp() throws Exception {
        // The mode page's disc turns without end, and Robolectric's looper plays animation frames
        // for as long as they last, so an idle would not return. With the animation scale at 0
        // (a system setting) animations end at once.
        ValueAnimator.setDurationScale(0);
    }

    @After
    public void tearDown() {
        if (page != null) page.pause().stop().destroy();
        if (controller != null) controller.pause().stop().destroy();
        AudioRecordUtil.stop();
        ShadowAudioRecord.clearSource();
        ValueAnimator.setDurationScale(1);
    }

    /**
     * Finds the bulb, opens its control screen as a tap on the device does, and shows the mode
     * tab (whose music player binds the music service).
     */
    private Ui4_DeviceControlActivity openModes(String id) throws Exception {
        music = bindable(BulbMusicService.class);
        BaseDevice dev = device.discover(id, "&sta_ip=127.0.0.1");
        controller = TestDevice.controlScreen(dev, Ui4_DeviceControlActivity.class);
        Ui4_DeviceControlActivity activity = controller.get();
        activity.findViewById(R.id.ui4_tab_layout3).performClick();
        idle();
        return activity;
    }

    /** Taps a row of a list on screen. */
    private static void tapRow(Activity activity, int listId, int pos) {
        idle();
        RecyclerView list = activity.findViewById(listId);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    /** Lets Robolectric hand the service's own binder to the screen that binds it. */
    private <T extends Service> T bindable(Class<T> cls) {
        T service = Robolectric.setupService(cls);
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    // Quick modes are presets; the mode tab resends the last one when shown again with
    // the light on.
    @Test
    public void quickModesSendTheirPresetsAndComeBackWithTheTab() throws Exception {
        Ui4_DeviceControlActivity activity = openModes("aabbccdd3801_DOIT_DT-WYRGB");

        tapRow(activity, R.id.rv_mode_list, 4);
        assertEquals(String.format(OP, "3801", "{\"cmd\":6,\"r\":0,\"g\":0,\"b\":0,\"w\":1250,\"m\":1250}"),
                device.receiveOp("\"cmd\":6"));
        tapRow(activity, R.id.rv_mode_list, 5);
        assertEquals(String.format(OP, "3801", "{\"cmd\":7,\"index\":25,\"freq\":30}"), device.receiveOp("\"cmd\":7"));

        activity.findViewById(R.id.ui4_tab_layout1).performClick();
        activity.findViewById(R.id.ui4_tab_layout3).performClick();
        assertEquals(String.format(OP, "3801", "{\"cmd\":7,\"index\":25,\"freq\":30}"), device.receiveOp("\"cmd\":7"));
    }

    // With no mode kept, a lit bulb's mode tab falls back to the last mode, not to music.
    @Test
    public void modeTabWithNothingKeptFallsBackToTheLastMode() throws Exception {
        music = bindable(BulbMusicService.class);
        String id = "aabbccdd3802_DOIT_DT-WYRGB";
        BaseDevice dev = device.discover(id, "&sta_ip=127.0.0.1");
        device.reply("cmd=echo&dev=" + id + "&op={\"cmd\":25,\"res\":0,\"type\":1,\"r\":5000,\"g\":0,\"b\":0,\"w\":0,\"m\":0}\r\n");
        assertNotNull(TestDevice.await(dev::isTurnedOn));
        controller = TestDevice.controlScreen(dev, Ui4_DeviceControlActivity.class);
        controller.get().findViewById(R.id.ui4_tab_layout3).performClick();
        idle();

        RecyclerView tiles = controller.get().findViewById(R.id.rv_mode_list);
        assertEquals(0.5f, tiles.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_dev_mode_root).getAlpha(), 0);
        assertEquals(1f, tiles.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.item_dev_mode_root).getAlpha(), 0);
    }

    // The custom page runs a built-in effect and runs it again when reopened.
    @Test
    public void customEffectIsSentAndResentWhenThePageReopens() throws Exception {
        Ui4_DeviceControlActivity activity = openModes("aabbccdd3901_DOIT_DT-RGB");

        tapRow(activity, R.id.rv_mode_list, 3);
        tapRow(activity, R.id.rv_custom_mode_list, 0);
        assertEquals(String.format(OP, "3901", "{\"cmd\":7,\"index\":9,\"freq\":150}"), device.receiveOp("\"cmd\":7"));

        activity.findViewById(R.id.topbar_left).performClick();
        tapRow(activity, R.id.rv_mode_list, 3);
        assertEquals(String.format(OP, "3901", "{\"cmd\":7,\"index\":9,\"freq\":150}"), device.receiveOp("\"cmd\":7"));
    }

    // With the microphone on, a 60 dB sound (samples of 1000) gives one colour channel at
    // 60 * 65 with a fade of 10 - 60 / 10.
    @Test
    public void micModeTurnsSoundIntoColour() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        bindable(BulbMicrophoneService.class);
        Ui4_DeviceControlActivity activity = openModes("aabbccdd4001_DOIT_DT-RGB");

        tapRow(activity, R.id.rv_mode_list, 0);
        activity.findViewById(R.id.iv_start_mic).performClick();
        assertTrue(activity.findViewById(R.id.iv_start_mic).isSelected());
        // The first sample can come before the switch is marked on; the colour then steps on.
        String line = device.receiveOp("\"smooth\":1");
        assertTrue(line, line.matches("cmd=ctrl&devices=\\{\\[4001]}&op=\\{\"cmd\":6,\"r\":(0|3900),\"g\":(0|3900),\"b\":(0|3900),"
                + "\"w\":0,\"m\":0,\"smooth\":1,\"t\":4}\r\n") && line.contains("3900"));
    }

    // The mode tab's music player plays the phone's song and the bulb follows the
    // loudest FFT bin (|60+80i| = 100 gives red 100 * 30, no fade).
    @Test
    public void musicPlayerMakesTheBulbFollowTheSong() throws Exception {
        Ui4_DeviceControlActivity activity = openMusic("aabbccdd4101_DOIT_DT-RGB");

        TextView title = activity.findViewById(R.id.mode_music_name);
        assertNotNull(TestDevice.await(() -> "Song".equals(title.getText().toString())));
        activity.findViewById(R.id.mode_music_playpause).performClick();
        idle();
        capture();
        assertEquals(String.format(OP, "4101", "{\"cmd\":6,\"r\":3000,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"smooth\":0}"),
                device.receiveOp("\"smooth\""));
    }

    // The disc opens the music page, whose list plays the song, and the bulb follows it.
    // The mode tab's player behind the page hears the same capture and sends the same line, so
    // the page's own line is the second.
    @Test
    public void musicPagePlaysFromItsListAndTheBulbFollows() throws Exception {
        Ui4_DeviceControlActivity activity = openMusic("aabbccdd4102_DOIT_DT-RGB");

        activity.findViewById(R.id.mode_music_bg).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("aabbccdd4102_DOIT_DT-RGB", intent.getBundleExtra("bundle").getString("devId"));
        page = Robolectric.buildActivity(MusicActivity.class, intent).setup();
        RecyclerView songs = page.get().findViewById(R.id.rv_music_playlist);
        assertNotNull(TestDevice.await(() -> songs.getAdapter().getItemCount() == 1));
        tapRow(page.get(), R.id.rv_music_playlist, 0);
        capture();
        String line = String.format(OP, "4102", "{\"cmd\":6,\"r\":3000,\"g\":0,\"b\":0,\"w\":0,\"m\":0,\"smooth\":0}");
        assertEquals(line, device.receiveOp("\"smooth\""));
        assertEquals(line, device.receiveOp("\"smooth\""));
    }

    /** A song on the phone, and the bulb's screen with the mode tab's music player shown. */
    private Ui4_DeviceControlActivity openMusic(String id) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(addSong("Song")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Ui4_DeviceControlActivity activity = openModes(id);
        tapRow(activity, R.id.rv_mode_list, 1);
        return activity;
    }

    /**
     * Robolectric's MediaPlayer plays nothing and its Visualizer captures only when told: this
     * fires a capture on the Visualizer the music service made, whose FFT peaks at 100.
     */
    private void capture() throws Exception {
        Field field = BulbMusicService.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        ShadowVisualizer visualizer = Shadow.extract((Visualizer) field.get(music));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                fft[2] = 60;
                fft[3] = 80;
                return Visualizer.SUCCESS;
            }
        });
        visualizer.triggerDataCapture();
    }

    // A shake (more than 17 m/s² on an axis) sends a random colour, also after the screen was
    // left and came back.
    @Test
    public void shakeSendsARandomColour() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Ui4_DeviceControlActivity activity = openModes("aabbccdd4201_DOIT_DT-RGB");

        tapRow(activity, R.id.rv_mode_list, 2);
        controller.pause().resume();
        idle();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{20, 0, 9.8f}).build());
        String line = device.receiveOp("\"cmd\":6");
        assertTrue(line, line.matches("cmd=ctrl&devices=\\{\\[4201]}&op=\\{\"cmd\":6,\"r\":\\d+,\"g\":\\d+,\"b\":\\d+,\"w\":0,\"m\":0}\r\n"));
    }

    /**
     * Robolectric's Visualizer has no capture size range or rate (its statics are native); the
     * service asks for them, so this gives what a phone reports.
     */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    /** Puts a song file on the phone and in the media store; returns its path. */
    private String addSong(String title) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
        values.put(MediaStore.Audio.Media.DURATION, 60000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            file.createNewFile();
            return file.getPath();
        }
    }
}
