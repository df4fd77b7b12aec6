/*
 * Finds receivers on the local IPv4 subnet over UDP and connects to the one the user taps. refresh
 * starts two threads for one search period: one broadcasts the probe {1,1} to the subnet's .255
 * address on the control port, and the other collects text replies into foundReceivers as
 * "reply:senderAddress" entries, whose first field the list shows. Tapping an entry runs
 * checkConnectionThread. It ends any running search, waits until both search threads have counted
 * themselves in closedRefreshThreads, then repeatedly sends {3,3} to the chosen address. A
 * listening thread on the same port turns the answer into a move to MainActivity or a dialog. The
 * bound service is used only by exit.
 */
package com.dorvinix.guis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.dorvinix.ipcaidls.IAndMICMainService;
import com.dorvinix.services.AndMICMainService;
import com.dorvinix.wma.Constants;
import com.dorvinix.wma.R;
import com.dorvinix.wma.SharedPrefs;
import com.dorvinix.wma.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Most fields are shared between the UI thread and the worker threads started by refresh and by
 * the list's click handler.
 */
public class SearchActivity extends AppCompatActivity {

    ListView servers;
    Button refresh;
    ProgressBar loading;
    TextView status;
    /**
     * Text of the latest reply, written by the listening search thread.
     */
    String rec;
    /**
     * Index of the tapped row, read later by checkConnectionThread from foundReceivers.
     */
    int position;
    /**
     * Listening socket on the control port, created lazily by the listening search thread and
     * closed and set to null when a search ends.
     */
    DatagramSocket serverSocket;
    SharedPrefs sp;
    /**
     * Start time of the current search. Both search loops run while now - searchTime <=
     * sp.getSearchTimeout(), so moving it back by one timeout ends them early.
     */
    long searchTime = 0;
    AdView bottomAdView;
    ProgressDialog pDiag;
    /**
     * Null until the service connects and again after it disconnects; exit checks it before use.
     */
    IAndMICMainService iMainservice;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            iMainservice = IAndMICMainService.Stub.asInterface(service);

        }
        @Override
        public void onServiceDisconnected(ComponentName className) {

            iMainservice = null;
        }
    };
    @Override
    protected void onPause() {
        super.onPause();
        // Binding in onResume and unbinding here means iMainservice can be set only while the
        // activity is in the foreground.
        unbindService(mConnection);
    }
    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, AndMICMainService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(0, 128, 0)));

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        bottomAdView = (AdView) findViewById(R.id.adViewSearch);
        // Kept hidden until onAdLoaded makes it visible, so no empty ad slot shows.
        bottomAdView.setVisibility(View.GONE);
        AdRequest adRequest = new AdRequest.Builder().build();
        bottomAdView.loadAd(adRequest);

        bottomAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bottomAdView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdClosed() {
            }
        });

        // The application object doubles as the store for the timeout, the control port and the
        // current server details.
        sp = (SharedPrefs) getApplication();

        servers = (ListView) findViewById(R.id.lstServers);
        loading = (ProgressBar) findViewById(R.id.pbLoading);
        refresh = (Button) findViewById(R.id.btnRefresh);
        status = (TextView) findViewById(R.id.txtStatus);

        status.setText("Searching for receivers over the connected network");

        // The adapter is attached to the list only when the first reply arrives, so the list stays
        // empty until then.
        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, android.R.id.text1);
        // Starts a search at once; view is unused by refresh, so null is allowed.
        refresh(null);

        servers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {

                // The index goes into a field because the worker thread reads it; canRun must be
                // true before that thread starts, or its connect loop exits at once.
                SearchActivity.this.position = position;
                canRun = true;
                new Thread(checkConnectionThread).start();

            }
        });

    }

    /**
     * The chosen entry in "name:x:address" form; its first field is shown and its third is the
     * address.
     */
    String ip = "";

    /**
     * Keeps the connect loop and its listening thread running; every outcome (success, refusal, no
     * answer, empty entry) clears it.
     */
    boolean canRun = false;

    Runnable checkConnectionThread = new Runnable() {
        @Override
        public void run() {

            long connTimeOut = 0;

            // Read from the list on this worker thread, so a list that shrank since the tap can
            // throw here.
            ip = foundReceivers.get(position);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    pDiag = new ProgressDialog(SearchActivity.this);
                    pDiag.setTitle("Connecting...");
                    pDiag.setMessage("Trying to establish a connection with "
                            + ip.split(":")[0]);
                    pDiag.setIndeterminate(true);
                    pDiag.setCancelable(false);
                    pDiag.setCanceledOnTouchOutside(false);
                    pDiag.show();

                }
            });

            // Ends a search still in progress. With a 5000 ms timeout, searchTime 1000 and now
            // 2000, searchTime becomes -4000, now - searchTime is 6000 and both search loops stop
            // at their next check.
            searchTime -= sp.getSearchTimeout();

            // Wait until both search threads have finished
            while (closedRefreshThreads != 2) {

                // The listening thread below binds the control port that serverSocket held, so it
                // must not start before the search threads have closed that socket.
                try {

                    Thread.sleep(10);

                } catch (InterruptedException e) {

                    e.printStackTrace();

                }

            }

            // Created at most once per tap; later passes only resend the request.
            Thread receiver = null;

            while (canRun) {

                // connTimeOut is reset to 0 once more than 1000 ms have passed, so the request
                // {3,3} is sent again about every second until canRun is cleared.
                if (connTimeOut == 0) {

                    connTimeOut = System.currentTimeMillis();

                    if (!ip.equals("")) {

                        try {

                            String recIP = ip.split(":")[2];

                            DatagramSocket ds = new DatagramSocket();
                            InetAddress inetAddress = InetAddress.getByName(recIP);

                            // Connection request
                            byte[] bb = {3, 3};

                            DatagramPacket dp = new DatagramPacket(bb, 2,
                                    inetAddress, sp.getControlPort());
                            // A failed send is tried again on the next pass; the listening
                            // thread still starts, so one that keeps failing ends in "No connection".
                            try {
                                ds.send(dp);
                            } catch (Exception e) {
                            }
                            ds.close();

                            if (receiver == null) {

                                receiver = new Thread(new Runnable() {

                                    @Override
                                    public void run() {

                                        // Stays null if the bind fails; the close at the end then
                                        // throws and is ignored.
                                        DatagramSocket d = null;

                                        long recTimer = 0;

                                        while (canRun) {

                                            try {

                                                if (!ip.equals("")) {

                                                    byte[] b = new byte[2];
                                                    DatagramPacket dp = new DatagramPacket(b, b.length);

                                                    if (d == null) {

                                                        d = new DatagramSocket(sp.getControlPort());
                                                        // A receive that gets nothing for 5000 ms throws,
                                                        // which breaks the loop and leads to the "No
                                                        // connection" dialog.
                                                        d.setSoTimeout(5000);

                                                    }

                                                    d.receive(dp);

                                                    // Only two bytes are read. {3,3} from the chosen
                                                    // address accepts; {3,3} from elsewhere is tolerated
                                                    // for a while; anything else from the chosen address
                                                    // is a refusal, and from elsewhere it is ignored.
                                                    if (b[0] == 3 && b[1] == 3) {

                                                        if (dp.getAddress().getHostAddress()
                                                                .equals(ip.split(":")[2])) {

                                                            // On the UI thread, after the runnable that
                                                            // creates the dialog, like the other answers.
                                                            runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {

                                                                    pDiag.dismiss();

                                                                }
                                                            });

                                                            // The entry is saved before MainActivity starts, and
                                                            // the "ipChng" extra goes with the intent; canRun is
                                                            // cleared after finish so the sender loop stops too.
                                                            sp.setCurrentServerDets(ip);

                                                            Intent i = new Intent(SearchActivity.this,
                                                                    MainActivity.class);
                                                            i.putExtra("ipChng", "");
                                                            startActivity(i);
                                                            finish();

                                                            canRun = false;

                                                            break;

                                                        } else {

                                                            // The timer starts at the first {3,3} from another
                                                            // host; e.g. first at t=0, the one at t=5200 ends
                                                            // the loop and, with canRun still true, shows "No
                                                            // connection".
                                                            if (recTimer == 0) {

                                                                recTimer = System.currentTimeMillis();

                                                            }

                                                            if (System.currentTimeMillis()
                                                                    - recTimer > 5000) {

                                                                break;

                                                            }

                                                        }

                                                    } else {

                                                        if (dp.getAddress().getHostAddress()
                                                                .equals(ip.split(":")[2])) {

                                                            // Cleared first so the sender loop stops resending
                                                            // and the check after this loop shows no second
                                                            // dialog.
                                                            canRun = false;

                                                            runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {

                                                                    pDiag.dismiss();

                                                                    AlertDialog.Builder ab = new AlertDialog.Builder(
                                                                            SearchActivity.this);
                                                                    ab.setTitle("Connection refused");
                                                                    ab.setMessage("It seems the receiver is busy, please try again.");
                                                                    ab.setCancelable(false);
                                                                    ab.setPositiveButton("Okay", null);
                                                                    ab.create().show();

                                                                }
                                                            });

                                                            break;

                                                        }

                                                    }
                                                } else {

                                                    // The entry became empty, which stops both loops
                                                    // without any dialog.
                                                    canRun = false;

                                                }

                                            } catch (Exception e) {

                                                // Covers the receive timeout and bind failures
                                                // alike; the state of canRun after the loop decides
                                                // the message.
                                                break;

                                            }
                                        }

                                        // Still true here only if no accept or refusal happened,
                                        // so this is the no-answer case.
                                        if (canRun) {

                                            canRun = false;

                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {

                                                    pDiag.dismiss();

                                                    AlertDialog.Builder ab = new AlertDialog.Builder(
                                                            SearchActivity.this);
                                                    ab.setTitle("No connection");
                                                    ab.setMessage("It seems the receiver is down, please check if the receiver program is up and the ports are configure properly.");
                                                    ab.setCancelable(false);
                                                    ab.setPositiveButton("Okay", null);
                                                    ab.create().show();

                                                }
                                            });

                                        }

                                        try {

                                            // Frees the control port for the next tap or search.
                                            d.close();

                                        } catch (Exception e) {

                                        }

                                    }
                                });

                                receiver.start();

                            }

                        } catch (Exception er) {

                        }

                    } else {

                        // An empty entry ends the loop at once without sending anything.
                        canRun = false;

                    }

                }

                if (System.currentTimeMillis() - connTimeOut > 1000)
                    connTimeOut = 0;

            }
        }
    };

    /**
     * Entries from the previous search not yet heard in the current one; refresh removes whatever
     * is left from foundReceivers.
     */
    ArrayList<String> staleReceivers = new ArrayList<String>();

    /**
     * Counts finished search threads; 2 means both have stopped and the listening socket is
     * closed. Reset to 0 by each refresh.
     */
    volatile int closedRefreshThreads = 0;

    /**
     * Entries in "reply:senderAddress" form, in arrival order; row i of the adapter shows the
     * first field of entry i.
     */
    ArrayList<String> foundReceivers = new ArrayList<String>();

    /**
     * Returns the first entry whose address field equals that of in, or null if there is none. in
     * must have at least three ':'-separated fields.
     */
    String isInAdapter(String in) {

        if (foundReceivers != null) {

            for (int i = 0; i < foundReceivers.size(); i++) {
                if (foundReceivers.get(i).split(":")[2].equals(in.split(":")[2]))
                    return foundReceivers.get(i);
            }
        }

        return null;

    }

    /**
     * Stops the connect loop, ends any running search and stops streaming through the bound
     * service, then sends STOPFOREGROUND_ACTION to the service and finishes.
     */
    void exit() {

        // If the service is not bound, only the stop intent and finish run, and any search or
        // connect attempt carries on until it ends by itself.
        if (iMainservice != null) {

            try {
                canRun = false;
                searchTime -= sp.getSearchTimeout();
                if (iMainservice.isStarted()) {
                    iMainservice.stopStreaming();

                }
                // Clears the saved server details so no receiver stays selected.
                sp.setCurrentServerDets(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        Intent stopIntent = new Intent(this, AndMICMainService.class);
        stopIntent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
        startService(stopIntent);
        finish();
    }

    /**
     * Holds only the first field of each entry; created in onCreate and set on the list at the
     * first reply.
     */
    ArrayAdapter<String> adapter;

    /**
     * Rebuilds the shown names only when they differ from those in foundReceivers. It changes the
     * adapter, so it must run on the UI thread.
     */
    void intelliAdapterUpdater() {

        if (adapter != null && foundReceivers != null) {

            // Rebuilding only on a difference avoids redrawing the list at every reply; e.g. shown
            // ["Desk"] and entries ["Desk:x:a", "Lab:y:b"] differ in count, so all rows are
            // rebuilt.
            boolean changed = adapter.getCount() != foundReceivers.size();
            for (int i = 0; !changed && i < foundReceivers.size(); i++)
                changed = !adapter.getItem(i).equals(foundReceivers.get(i).split(":")[0]);

            if (changed) {

                adapter.clear();

                for (int i = 0; i < foundReceivers.size(); i++) {

                    String[] dets = foundReceivers.get(i).split(":");

                    adapter.add(dets[0]);

                }

                adapter.notifyDataSetChanged();

            }

        }

    }

    /**
     * Starts two threads for one search period of sp.getSearchTimeout() ms from searchTime: one
     * broadcasts discovery packets, the other collects answers. Each increments
     * closedRefreshThreads when done, and checkConnectionThread waits for it to reach 2. view is
     * unused and may be null, as in onCreate.
     */
    public void refresh(final View view) {

        // Must be reset before the threads start so checkConnectionThread waits for this search's
        // two threads.
        closedRefreshThreads = 0;

        searchTime = System.currentTimeMillis();

        new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setText("Searching for receivers over the connected network");
                        loading.setVisibility(View.VISIBLE);
                        refresh.setVisibility(View.INVISIBLE);
                    }
                });

                // The probe is broadcast about every 100 ms until the period ends.
                while (System.currentTimeMillis() - searchTime <= sp.getSearchTimeout()) {

                    DatagramSocket ds = null;

                    try {

                        ds = new DatagramSocket();
                        Log.d("VS", "Socket Created");

                        int buf_length = 4096;

                        byte[] buffer = new byte[buf_length];
                        Log.d("VS", "Buffer created of size " + buf_length);

                        String address = Utils.getIPAddress(true);
                        address = address.substring(0, address.lastIndexOf("."));

                        InetAddress ia = InetAddress.getByName(address + ".255");

                        Log.d("VS", "Address retrieved");
                        // Discovery broadcast to the local subnet
                        DatagramPacket dp = new DatagramPacket(new byte[]{1, 1}, 2, ia,
                                sp.getControlPort());
                        ds.send(dp);

                        ds.close();

                        // Spaces the probes so a search of 5000 ms sends about 50 of them.
                        Thread.sleep(100);

                    } catch (Exception ex) {

                        // A failed pass closes its socket and waits too, so it does not spin.
                        if (ds != null) ds.close();
                        SystemClock.sleep(100);

                    }

                }

                // Runs once the broadcasting ends; it resets the button and spinner, drops stale
                // entries and shows the count.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loading.setVisibility(View.INVISIBLE);
                        refresh.setVisibility(View.VISIBLE);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // staleReceivers now holds receivers from the previous search
                                // that did not answer this time, so they are dropped before the
                                // list is redrawn.
                                for (String str : staleReceivers) {

                                    // E.g. the last search found A and B, and only A answered now,
                                    // so B is removed here before the list is redrawn.
                                    foundReceivers.remove(str);

                                }

                                intelliAdapterUpdater();

                                // E.g. 1 gives "Found 1 receiver" and "Please select one to
                                // continue."; 3 gives "Found 3 receivers" and "any".
                                status.setText(foundReceivers.size() > 0 ? "Found "
                                        + foundReceivers.size() + " receiver"
                                        + (foundReceivers.size() > 1 ? "s" : "")
                                        + "\nPlease select "
                                        + (foundReceivers.size() > 1 ? "any" : "one")
                                        + " to continue."
                                        : "No receivers found over the connected network.");

                                try {

                                    // Closing the socket makes a receive that is blocked in the
                                    // listening thread throw, so that thread sees the period has
                                    // ended and stops.
                                    serverSocket.close();
                                    serverSocket = null;

                                } catch (Exception e) {

                                }

                            }
                        });

                    }
                });

                // Counted only after the final UI work is posted, which need not have run yet.
                synchronized (SearchActivity.this) {
                    closedRefreshThreads++;
                }

            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // A fresh list for each search, holding the previous search's receivers until they
                // answer again.
                staleReceivers = new ArrayList<String>(foundReceivers);

                while (System.currentTimeMillis() - searchTime <= sp.getSearchTimeout()) {

                    try {

                        byte[] incomingData = new byte[4096];
                        DatagramPacket incomingPacket = new DatagramPacket(
                                incomingData, incomingData.length);

                        // Bound once per search on the control port, the same port the probe goes
                        // to, so this device's own probes also arrive here.
                        if (serverSocket == null) {

                            serverSocket = new DatagramSocket(sp.getControlPort());

                        }

                        serverSocket.receive(incomingPacket);

                        // trim drops characters up to U+0020, so the zero padding of the 4096-byte
                        // buffer, and a bare two-byte probe such as {1,1}, yield an empty string
                        // that is skipped.
                        rec = new String(incomingData).trim();

                        InetAddress ia = incomingPacket.getAddress();

                        String ip = Utils.getIPAddress(true);

                        if (!rec.equals("")) {

                            // Replies sent from this device's own address are ignored.
                            if (!ip.equals(ia.getHostAddress())) {

                                String recC = rec + ":" + ia.getHostAddress();

                                // A receiver that reports itself as already connected is removed
                                // from the list if listed, and is not added again during this
                                // search.
                                if (rec.startsWith("ALREADY_CON#")) {

                                    rec = rec.replaceAll("ALREADY_CON#", "");

                                    recC = rec + ":" + ia.getHostAddress();

                                    if (isInAdapter(recC) != null) {

                                        foundReceivers.remove(recC);

                                    }

                                    continue;

                                }

                                // An answering receiver is no longer stale, so it survives the
                                // cleanup at the end of the search.
                                for (Iterator<String> it = staleReceivers.iterator(); it.hasNext(); ) {

                                    if (it.next().equals(recC)) {

                                        it.remove();

                                    }

                                }

                                // An address already listed keeps its old entry even if its reply
                                // text has changed.
                                if (isInAdapter(recC) == null) {

                                    foundReceivers.add(recC);

                                }

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        // The first reply of the activity's life attaches the
                                        // adapter to the list.
                                        if (servers.getAdapter() == null) {

                                            servers.setAdapter(adapter);

                                        }

                                        intelliAdapterUpdater();

                                    }
                                });

                            }

                        }

                    } catch (Exception e) {

                    }

                }

                try {

                    // Closes the socket if the broadcasting thread has not already done so; if it
                    // was already set to null, the exception is ignored.
                    serverSocket.close();
                    serverSocket = null;

                } catch (Exception e) {

                }

                synchronized (SearchActivity.this) {
                    closedRefreshThreads++;
                }

            }
        }).start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Shows the settings and exit actions from R.menu.search.
        getMenuInflater().inflate(R.menu.search, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {

            // Opens settings with a "called" extra while this activity stays on the back stack.
            Intent i = new Intent(SearchActivity.this, SettingsActivity.class);
            i.putExtra("called", "");
            startActivity(i);

            return true;

        }

        if (id == R.id.action_exit) {

            // After exit, control still reaches the superclass call below.
            exit();

        }

        return super.onOptionsItemSelected(item);

    }

}
