package com.dorvinix.guis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.dorvinix.wma.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public Host host = new Host();

    SearchActivity searchStudio() throws Exception {
        host.startReceiver("Studio", 8888);
        host.app.setSearchTimeout(1500);
        host.launch();
        return host.search();
    }

    /** The title of the alert that follows the "Connecting..." dialog. */
    String alertTitle(SearchActivity search) throws InterruptedException {
        // pDiag is the Connecting dialog. The answer's alert has appeared once the latest alert is
        // some other one.
        host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != search.pDiag, 10000);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Sends data to the control port of to, from from, an address of the phone's namespace. */
    void send(byte[] data, String from, String to) throws Exception {
        // Binding port 0 on from picks a free port on that address, so the datagram carries from
        // as its source.
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(from, 0))) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getByName(to), 8888));
        }
    }

    /** Sets the phone's link to the receiver's computer up or down. */
    void link(String state) throws Exception {
        // waitFor lets the link change finish before the next step runs.
        new ProcessBuilder("ip", "link", "set", "wma-p", state).inheritIO().start().waitFor();
    }

    @Test
    public void searchListsTheReceiverAndRefreshDropsOneThatStopsAnswering() throws Exception {
        SearchActivity search = searchStudio();
        assertEquals("Found 1 receiver\nPlease select one to continue.", host.text(R.id.txtStatus));
        assertEquals("Studio", search.servers.getAdapter().getItem(0));

        // With the receiver gone, the refreshed search gets no answer, so the list must end empty.
        host.stopReceiver();
        search.findViewById(R.id.btnRefresh).performClick();
        host.search();
        assertEquals("No receivers found over the connected network.", host.text(R.id.txtStatus));
        assertEquals(0, search.servers.getAdapter().getCount());
    }

    @Test
    public void aReceiverWhoseAddressBeginsWithThatOfAListedOneIsListedToo() throws Exception {
        host.app.setSearchTimeout(1500);
        SearchActivity search = (SearchActivity) host.launch();
        // Waits for the search's socket, so the answers sent next are not lost.
        host.await(() -> search.serverSocket != null, 1500);
        send("Desk:9999".getBytes(), "10.77.0.30", "10.77.0.1");
        // Desk must be listed before Booth answers, so Desk is entry 0 and Booth entry 1.
        host.await(() -> search.foundReceivers.size() == 1, 1500);
        send("Booth:9999".getBytes(), "10.77.0.3", "10.77.0.1");
        host.search();
        assertEquals(2, search.servers.getAdapter().getCount());
        assertEquals("Booth", search.servers.getAdapter().getItem(1));
    }

    @Test
    public void tappingAReceiverConnectsAndOpensTheMainScreen() throws Exception {
        searchStudio().servers.performItemClick(null, 0, 0);
        // Tapping first shows the Connecting dialog.
        host.await(() -> ShadowDialog.getLatestDialog() != null, 5000);
        assertEquals("Connecting...", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        assertTrue(host.await(() -> host.activity instanceof MainActivity, 10000));
        // The main screen shows the name and the address the answer came from.
        assertEquals("Studio", host.text(R.id.txtServer));
        assertEquals("10.77.0.2", host.text(R.id.txtIP));
    }

    @Test
    public void aSilentReceiverGivesNoConnectionAndTheUserCanTryAgain() throws Exception {
        SearchActivity search = searchStudio();
        // Studio stays on the list, but the tap now gets no answer.
        host.stopReceiver();
        search.servers.performItemClick(null, 0, 0);
        assertEquals("No connection", alertTitle(search));

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // with the network down the request cannot even be sent
        link("down");
        try {
            search.servers.performItemClick(null, 0, 0);
            // Waits until the Connecting dialog is the latest again, so alertTitle waits for the
            // new alert rather than reading the one just dismissed.
            host.await(() -> ShadowAlertDialog.getLatestAlertDialog() == search.pDiag, 5000);
            assertEquals("No connection", alertTitle(search));
        } finally {
            // Restores the link even when an assertion fails, so later tests have a network.
            link("up");
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A new receiver process under the same name lets the same list entry connect.
        host.startReceiver("Studio", 8888);
        search.servers.performItemClick(null, 0, 0);
        assertTrue(host.await(() -> host.activity instanceof MainActivity, 10000));
    }

    @Test
    public void aReceiverServingAnotherPhoneRefusesAndIsTakenOffTheList() throws Exception {
        SearchActivity search = searchStudio();
        // Goes straight to the receiver's control port from 10.77.0.3. The receiver then logs a
        // connection from that address, so it is serving another phone.
        send(new byte[] {3, 3}, "10.77.0.3", "10.77.0.2");
        host.await(() -> host.receiverLines.contains("connect 10.77.0.3"), 5000);

        search.servers.performItemClick(null, 0, 0);
        assertEquals("Connection refused", alertTitle(search));

        // its "ALREADY_CON#" answer takes it off the list while the search still runs, and a
        // receiver that answers in its place shows under its own name
        host.app.setSearchTimeout(3000);
        // The longer search leaves time for both steps below before it ends: the list empties
        // within 1.5 seconds, then Desk answers.
        search.findViewById(R.id.btnRefresh).performClick();
        assertTrue(host.await(() -> search.foundReceivers.isEmpty(), 1500));
        send("Desk:9999".getBytes(), "10.77.0.30", "10.77.0.1");
        host.search();
        assertEquals(1, search.servers.getAdapter().getCount());
        assertEquals("Desk", search.servers.getAdapter().getItem(0));
    }

    @Test
    public void exitFromTheMenuMakesTheServiceLeaveTheForeground() throws Exception {
        // No receiver is started, so a half-second search ends with an empty list.
        host.app.setSearchTimeout(500);
        host.launch();
        host.search();
        shadowOf(host.activity).clickMenuItem(R.id.action_exit);
        host.await(() -> shadowOf(host.service).isStoppedBySelf(), 2000);
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertTrue(host.activity.isFinishing());
    }
}
