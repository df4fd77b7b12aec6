package com.dorvinix.guis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Notification;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvinix.ipcaidls.IAndMICMainService;
import com.dorvinix.services.AndMICMainService;
import com.dorvinix.wma.R;
import com.dorvinix.wma.SharedPrefs;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part as Android would: creates and binds the service for the activities that ask
 * for it, delivers the intents they start, and runs the receiver stand-in in its own namespace.
 */
public class Host extends ExternalResource {

    public final SharedPrefs app = (SharedPrefs) RuntimeEnvironment.getApplication();
    public final AndMICMainService service = Robolectric.buildService(AndMICMainService.class).create().get();
    public final IAndMICMainService binder;
    public Activity activity;
    public Process receiver;
    public File wav;
    public final List<String> receiverLines = new CopyOnWriteArrayList<>();

    public Host() {
        IBinder b = service.onBind(new Intent());
        binder = IAndMICMainService.Stub.asInterface(b);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndMICMainService.class), b);
    }

    /** Opens the manifest's launcher activity. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return activity = Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main thread and hands on started services and activities until done holds. */
    public boolean await(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null)
                service.onStartCommand(i, 0, 1);
            while ((i = shadowOf(app).getNextStartedActivity()) != null)
                start(i);
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view of the current activity that shows this text. */
    public void click(String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    public Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    public String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Starts the receiver stand-in in the receiver's namespace, writing its audio to wav. */
    public void startReceiver(String name, int controlPort) throws Exception {
        receiverLines.clear();
        wav = File.createTempFile("receiver", ".wav");
        wav.deleteOnExit();
        receiver = new ProcessBuilder("ip", "netns", "exec", "wma-recv", "java", "stubs/receiver/Receiver.java",
                name, "" + controlPort, "9999", wav.getPath()).redirectErrorStream(true).start();
        Process p = receiver;
        new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) receiverLines.add(line);
            } catch (Exception e) {
            }
        }).start();
        if (!await(() -> receiverLines.stream().anyMatch(l -> l.startsWith("listening")), 30000))
            throw new AssertionError("receiver did not start: " + receiverLines);
    }

    public void stopReceiver() throws InterruptedException {
        receiver.destroy();
        receiver.waitFor();
    }

    /** Waits until the search that is running has ended and its result shows. */
    public SearchActivity search() throws InterruptedException {
        SearchActivity search = (SearchActivity) activity;
        if (!await(() -> search.closedRefreshThreads == 2 && !text(R.id.txtStatus).startsWith("Searching"), 30000))
            throw new AssertionError("search did not end");
        return search;
    }

    /** Searches, taps the first receiver and waits until the main screen shows it. */
    public MainActivity connect() throws Exception {
        startReceiver("Studio", 8888);
        app.setSearchTimeout(1500);
        launch();
        search().servers.performItemClick(null, 0, 0);
        if (!await(() -> activity instanceof MainActivity && ((MainActivity) activity).iMainservice != null, 10000))
            throw new AssertionError("no connection: " + text(R.id.txtStatus) + " " + receiverLines);
        return (MainActivity) activity;
    }

    /** Waits until nothing holds the control port any more. */
    public void awaitControlPortFree() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try (DatagramSocket s = new DatagramSocket(8888)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
    }

    /** Ends streaming and the service's connection checks, stops the receiver and waits until the control port is free. */
    @Override
    protected void after() {
        service.stopStreaming();
        service.onDestroy();
        try {
            if (receiver != null) stopReceiver();
            awaitControlPortFree();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
