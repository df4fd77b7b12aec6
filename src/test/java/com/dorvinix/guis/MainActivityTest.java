/*
 * Drives MainActivity through Host against a receiver process that runs in its own network
 * namespace. connect installs a microphone source in Robolectric's ShadowAudioRecord, then lets
 * Host search, tap the first receiver and wait for the main screen. The tests press buttons, menu
 * items or notification actions. They check the result in three places: the widgets, the service
 * through its binder, and the WAV file the receiver writes, which sampleAtReceiver reads back.
 * Host's rule stops streaming, the service and the receiver after each test and waits for the
 * control port, so each test starts with a fresh connection.
 */
package com.dorvinix.guis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

import com.dorvinix.wma.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public Host host = new Host();

    /**
     * The source must be set before host.connect, so that the recording started later reads from
     * it.
     */
    MainActivity connect() throws Exception {
        // The microphone: samples 100 and 20000 by turns, delivered at the pace of 44100 Hz mono.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each 4 bytes hold two 16-bit samples, low byte first. The step of 4 expects size
                // to be a multiple of 4.
                for (int i = offset; i < offset + size; i += 4) {
                    data[i] = 100;
                    data[i + 1] = 0;
                    data[i + 2] = 0x20;
                    data[i + 3] = 0x4e;
                }
                try {
                    // 44100 two-byte samples a second make 88200 bytes a second. A 4096-byte read
                    // therefore sleeps 4096000 / 88200 = 46 ms, keeping the stream at the pace of
                    // real time.
                    Thread.sleep(size * 1000L / 88200);
                } catch (InterruptedException e) {
                }
                // Reports the whole buffer as filled, so every read succeeds.
                return size;
            }
        });
        return host.connect();
    }

    /** Waits until the receiver has written two datagrams, and returns sample n. */
    int sampleAtReceiver(int n) throws Exception {
        assertTrue(host.await(() -> host.receiverLines.contains("audio 8192 bytes"), 10000));
        try (RandomAccessFile f = new RandomAccessFile(host.wav, "r")) {
            // Skips the 44-byte WAV header. Sample n starts at byte 44 + 2n, so n = 1 is bytes 46
            // and 47.
            f.seek(44 + 2 * n);
            // Low byte first, read unsigned, so the result lies in 0..65535 and a negative sample
            // would come back above 32767. Every sample checked here is non-negative.
            return f.read() | f.read() << 8;
        }
    }

    boolean started() throws Exception {
        // Asks the service itself through its binder, independent of what the buttons show.
        return host.binder.isStarted();
    }

    @Test
    public void startAndStopStreamTheMicrophoneToTheReceiver() throws Exception {
        MainActivity main = connect();
        assertTrue(main.findViewById(R.id.start_button).isEnabled());

        main.findViewById(R.id.start_button).performClick();
        // Microphone sample 100 arrives as 300 with the boost the app starts with.
        assertEquals(300, sampleAtReceiver(0));
        assertFalse(main.findViewById(R.id.start_button).isEnabled());
        assertTrue(main.findViewById(R.id.stop_button).isEnabled());

        main.findViewById(R.id.stop_button).performClick();
        // Start is not re-enabled at once after Stop, so the test waits up to 2 seconds.
        assertTrue(host.await(() -> main.findViewById(R.id.start_button).isEnabled(), 2000));
        assertFalse(main.findViewById(R.id.stop_button).isEnabled());
        assertFalse(started());
    }

    @Test
    public void micBoostSetsTheGainOfEverySample() throws Exception {
        MainActivity main = connect();
        ((SeekBar) main.findViewById(R.id.seekBar1)).setProgress(25);
        // The slider's progress is shown as text and kept in the app's settings as the same
        // number.
        assertEquals("25", host.text(R.id.txtMicBoost));
        assertEquals(25, host.app.getMicBoost());

        main.findViewById(R.id.start_button).performClick();
        // At boost 25, sample 100 arrives as 250, so 20000 would become 50000, beyond a signed
        // 16-bit sample. The next check expects it held at Short.MAX_VALUE, 32767.
        assertEquals(250, sampleAtReceiver(0));
        assertEquals(Short.MAX_VALUE, sampleAtReceiver(1));
    }

    @Test
    public void audioRouteSwitchesTheSpeakerphone() throws Exception {
        connect();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // click presses the first view showing that text; each press flips the speakerphone.
        host.click("Audio route");
        assertTrue(audio.isSpeakerphoneOn());
        host.click("Audio route");
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void changeReceiverStopsAndGoesBackToSearch() throws Exception {
        MainActivity main = connect();
        main.findViewById(R.id.start_button).performClick();
        assertTrue(started());

        // Leaving for the search screen must stop streaming, clear the current receiver and reset
        // the notification text.
        host.click("Change receiver");
        assertTrue(host.await(() -> host.activity instanceof SearchActivity, 2000));
        assertTrue(main.isFinishing());
        assertFalse(started());
        assertNull(host.app.getCurrentServerDets());
        assertEquals("Select a receiver", host.notificationText());
    }

    @Test
    public void exitFromTheMenuStopsAndClearsTheReceiver() throws Exception {
        MainActivity main = connect();
        main.findViewById(R.id.start_button).performClick();

        // Exit must make the service stop itself and leave the foreground, as well as finish the
        // screen.
        shadowOf(main).clickMenuItem(R.id.action_exit);
        assertTrue(host.await(() -> shadowOf(host.service).isStoppedBySelf(), 2000));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertFalse(started());
        assertNull(host.app.getCurrentServerDets());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theNotificationFollowsTheStateAndItsActionStartsAndStops() throws Exception {
        connect();
        assertEquals("Standby.", host.notificationText());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(host.notification().contentIntent).getSavedIntent().getComponent().getClassName());

        // The first action toggles streaming, and its title names what a send will do. After each
        // send the test waits for the notification text to change.
        Notification.Action action = host.notification().actions[0];
        assertEquals("Start Transmitting", action.title);
        action.actionIntent.send();
        assertTrue(host.await(() -> host.notificationText().equals("Transmitting to \"Studio\""), 2000));
        assertTrue(started());

        // The action is read again from the latest notification, since its title has changed.
        action = host.notification().actions[0];
        assertEquals("Stop Transmitting", action.title);
        action.actionIntent.send();
        assertTrue(host.await(() -> host.notificationText().equals("Standby."), 2000));
        assertFalse(started());
    }

    @Test
    public void aReceiverThatStopsAnsweringIsDroppedAlsoAfterAChangeOfReceiver() throws Exception {
        connect();
        host.click("Change receiver");
        assertTrue(host.await(() -> host.activity instanceof SearchActivity, 2000));
        SearchActivity search = host.search();
        // the first connection's check holds the control port until it times out
        host.awaitControlPortFree();
        // A new search is needed because the list was filled before the port was free. Tapping
        // reconnects to the same receiver.
        search.findViewById(R.id.btnRefresh).performClick();
        host.search().servers.performItemClick(null, 0, 0);
        assertTrue(host.await(() -> host.activity instanceof MainActivity, 10000));

        // Killing the receiver leaves the connection checks unanswered; within 10 seconds the app
        // must be back on the search screen with the notification reset.
        host.stopReceiver();
        assertTrue(host.await(() -> host.activity instanceof SearchActivity, 10000));
        assertEquals("Select a receiver", host.notificationText());
    }
}
