package com.dorvinix.guis;

import com.dorvinix.wma.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: a receiver stand-in answers from its own namespace, the launcher
 * activity opens, one search runs with the app's settings, and the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public Host host = new Host();

    @Test
    public void start() throws Exception {
        host.startReceiver("Studio", 8888);
        SearchActivity search = (SearchActivity) host.launch();
        host.search();
        System.out.println("Status: " + host.text(R.id.txtStatus));
        for (int i = 0; i < search.servers.getCount(); i++)
            System.out.println("Receiver: " + search.servers.getItemAtPosition(i));
    }
}
