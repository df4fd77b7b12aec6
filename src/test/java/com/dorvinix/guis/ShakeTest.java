/*
 * Tests shake to toggle with Robolectric's sensor and vibrator shadows. setUp gives the device an
 * accelerometer. setShake turns the option on or off through the settings screen and checks that
 * the service's listener is registered or removed. move sends one accelerometer reading to the
 * listeners. The tests check the vibration given, whether streaming starts or stops, and that
 * destroying the service removes the listener.
 */
package com.dorvinix.guis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.widget.CheckBox;

import com.dorvinix.wma.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    @Rule
    public Host host = new Host();

    /**
     * Field initializers run in order after host, so host.app is already set here.
     */
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    ShadowSensorManager sensors = shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE));
    ShadowVibrator vibrator = shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE));

    @Before
    public void setUp() {
        sensors.addSensor(accelerometer);
        // Gives SettingsActivity an accelerometer to report, so the shake controls are not hidden.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
    }

    /** Turns shake to toggle on or off from the current screen's menu. */
    void setShake(boolean on) throws InterruptedException {
        Activity screen = host.activity;
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        host.await(() -> host.activity instanceof SettingsActivity, 2000);
        ((CheckBox) host.activity.findViewById(R.id.chkShake)).setChecked(on);
        host.click("Save");
        // Save finished the settings screen, so Host is pointed back at the screen that opened it.
        host.activity = screen;
        // Saving alone must register the listener or remove it: one while the option is on, none
        // when it is off.
        assertEquals(on ? 1 : 0, sensors.getListeners().size());
    }

    void move(float x) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, 0, 9.8f}).build());
    }

    /**
     * A single reading of 0 gives no vibration, while readings of 30 then 60 count as a shake.
     */
    void shake() {
        move(30);
        move(60);
    }

    @Test
    public void withNoReceiverAShakeGivesTheErrorPatternASmallMoveNothingAndOffUnregisters() throws Exception {
        host.app.setSearchTimeout(500);
        host.launch();
        host.search();
        setShake(true);

        move(0);
        assertNull(vibrator.getPattern());
        assertEquals(0, vibrator.getMilliseconds());

        shake();
        // Without a receiver the shake gives the pattern 0, 100, 500, 100 ms, and the notification
        // still asks for a receiver.
        assertArrayEquals(new long[] {0, 100, 500, 100}, vibrator.getPattern());
        assertEquals("Select a receiver", host.notificationText());
        setShake(false);
    }

    @Test
    public void aShakeStartsStreamingAndALaterOneStopsIt() throws Exception {
        host.connect();
        setShake(true);

        shake();
        assertTrue(host.binder.isStarted());
        // The shake that starts streaming vibrates once for 250 ms. A second shake at once leaves
        // it running; one 2.1 seconds later stops it.
        assertEquals(250, vibrator.getMilliseconds());
        shake();
        assertTrue(host.binder.isStarted());

        Thread.sleep(2100);
        shake();
        assertFalse(host.binder.isStarted());

        // Android destroys the service once it is stopped and unbound
        host.receiverLines.clear();
        // Streaming is restarted and seen reaching the receiver before onDestroy, which must stop
        // it and drop the listener.
        host.binder.startStreaming();
        assertTrue(host.await(() -> !host.receiverLines.isEmpty(), 5000));
        host.service.onDestroy();
        assertFalse(host.binder.isStarted());
        assertEquals(0, sensors.getListeners().size());
    }
}
