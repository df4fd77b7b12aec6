/*
 * Runs the microphone-streaming screen. onCreate starts the streaming service, each resume binds
 * to it, each pause unbinds, and start, stop, speaker and gain requests go through the
 * IAndMICMainService binder. Start, stop and receiver-change requests first show an interstitial
 * ad when one is loaded; whichOneAd records which request was made so the ad's close callback can
 * carry it out afterwards. A broadcast receiver registered in onCreate and removed in onDestroy
 * refreshes the buttons on start and stop broadcasts and returns to SearchActivity when the
 * connection drops.
 */
package com.dorvinix.guis;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dorvinix.ipcaidls.IAndMICMainService;
import com.dorvinix.services.AndMICMainService;
import com.dorvinix.wma.Constants;
import com.dorvinix.wma.R;
import com.dorvinix.wma.SharedPrefs;

public class MainActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected sets it, and set back to null on an unexpected disconnect;
     * most callers check for null before use.
     */
    IAndMICMainService iMainservice;

    private Button startButton, stopButton;
    private SeekBar seekBar;
    SharedPrefs sp;
    AdView bottomAdView;
    InterstitialAd mInterstitialAd;

    TextView server,ip;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bReceiver);
    }

    /**
     * Loads a fresh interstitial so one can be ready for the next button press; called on each
     * resume and after each ad closes.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Opaque green action bar, as ARGB with full alpha.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF008000));

        bottomAdView = (AdView) findViewById(R.id.adViewMain);
        // The banner stays hidden until onAdLoaded shows it, so it takes no layout space when no
        // ad arrives.
        bottomAdView.setVisibility(View.GONE);

        AdRequest adRequest = new AdRequest.Builder().build();
        bottomAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.main_activity_interestial));

        // Carries out the deferred request once the user closes the interstitial: 0 starts, 1
        // stops, 2 changes receiver; any other value, such as the initial -1, only reloads the ad.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                switch (whichOneAd)
                {
                    case 0:
                        startStreaming();
                        break;
                    case 1:
                        stopStreaming();
                        break;
                    case 2:
                        changeReceiverFunc();
                        break;

                }
            }
        });

        bottomAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                bottomAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
            }

        });

        // These three actions are the only ones bReceiver reacts to; the registration here is
        // paired with the unregister in onDestroy.
        IntentFilter iff = new IntentFilter();
        iff.addAction(Constants.ACTION.START_ACTION);
        iff.addAction(Constants.ACTION.STOP_ACTION);
        iff.addAction(Constants.ACTION.CONNECTION_DROPPED);
        registerReceiver(bReceiver,iff);

        // The Application instance must be a SharedPrefs, or this cast throws ClassCastException.
        sp = (SharedPrefs) getApplication();


        startButton = (Button) findViewById(R.id.start_button);
        stopButton = (Button) findViewById(R.id.stop_button);

        server = (TextView) findViewById(R.id.txtServer);
        ip = (TextView) findViewById(R.id.txtIP);

        // Expects current server details to be set; changeReceiverFunc and exit clear them to null
        // before leaving this screen.
        server.setText(sp.getCurrentServerDets().serverName);
        ip.setText(sp.getCurrentServerDets().ip);
        ip.setTextColor(0xFF00FF00);

        startButton.setOnClickListener(startListener);
        stopButton.setOnClickListener(stopListener);

        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        seekBar.setOnSeekBarChangeListener(seekChange);

        // Started, not only bound, so the service keeps running between the unbind in onPause and
        // the rebind in onResume.
        Intent inte = new Intent(this,AndMICMainService.class);
        inte.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        startService(inte);

    }

    /**
     * Records request 2, then shows the interstitial if it is loaded; the receiver change then
     * runs in onAdClosed, otherwise it runs at once.
     */
    public  void changeReceiver(View v)
    {
        whichOneAd = 2;
        try {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                changeReceiverFunc();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Does nothing while unbound. Otherwise it stops any running stream, clears the chosen server,
     * reports receiverChanged(0) and replaces this screen with SearchActivity; a RemoteException
     * partway through skips the later steps.
     */
    private void changeReceiverFunc()
    {
        if(iMainservice!=null) {
            try {
                if (iMainservice.isStarted())
                    iMainservice.stopStreaming();

                sp.setCurrentServerDets(null);
                iMainservice.receiverChanged(0);
                finish();
                startActivity(new Intent(this,SearchActivity.class));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike changeReceiverFunc, the stop-foreground intent is sent even when the service is not
     * bound, so the service is told to stop either way.
     */
    public  void exit()
    {
        if(iMainservice!=null) {
            try {
                if (iMainservice.isStarted())
                    iMainservice.stopStreaming();

                sp.setCurrentServerDets(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        Intent stopIntent = new Intent(this,AndMICMainService.class);
        stopIntent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
        startService(stopIntent);
        finish();
    }

    /**
     * Start is enabled only while not streaming and stop only while streaming, so after a
     * successful call exactly one of the two is enabled.
     */
    private void updateButtons()
    {
        try {
            startButton.setEnabled(!iMainservice.isStarted());
            stopButton.setEnabled(iMainservice.isStarted());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void stopStreaming() {
        if (iMainservice != null) {
            try {
                iMainservice.stopStreaming();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void startStreaming() {
        if (iMainservice != null) {
            try {
                iMainservice.startStreaming();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * START and STOP broadcasts both just refresh the buttons; CONNECTION_DROPPED opens
     * SearchActivity and closes this screen.
     */
    BroadcastReceiver bReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Constants.ACTION.START_ACTION))
                updateButtons();
            else if(intent.getAction().equals(Constants.ACTION.STOP_ACTION))
                updateButtons();
            else if(intent.getAction().equals(Constants.ACTION.CONNECTION_DROPPED))
            {
                startActivity(new Intent(MainActivity.this,SearchActivity.class));
                finish();
            }

        }
    };

    /**
     * Pending request for the interstitial close callback: 0 start, 1 stop, 2 change receiver, -1
     * none yet. Each click handler sets it before showing the ad.
     */
    int whichOneAd = -1;


    @Override
    protected void onResume() {
        super.onResume();

        requestNewInterstitial();

        Intent intent = new Intent(this, AndMICMainService.class);
        // Paired with unbindService in onPause, so the binding is held only while the activity is
        // in the foreground.
        bindService(intent, mConnection,BIND_AUTO_CREATE);
    }

    public void audioRoute(View view)
    {
        if (iMainservice != null) {
            try {
                // Toggles by reading the current speaker state from the service and writing back
                // its inverse.
                iMainservice.setSpeakerOn(!iMainservice.isSpeakerOn());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    SeekBar.OnSeekBarChangeListener seekChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                // Gain is the progress divided by 10 as a float, so progress 25 gives 2.5. The raw
                // progress is shown and saved as the mic boost. Any exception, including an
                // unbound service, is printed and the rest is skipped.
                iMainservice.setGain((float)seekBar.getProgress() / 10);
                ((TextView)findViewById(R.id.txtMicBoost)).setText("" + seekBar.getProgress());
                sp.setMicBoost(seekBar.getProgress());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Makes the ipChng handling below run once per activity instance, although onServiceConnected
     * fires again after each resume's rebind.
     */
    boolean execOnce = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            iMainservice = IAndMICMainService.Stub.asInterface(service);
            // When launched with a non-null "ipChng" extra, the first connection stops streaming
            // and reports receiverChanged(1).
            if(getIntent()!=null && getIntent().getExtras()!=null
                    && getIntent().getExtras().getString("ipChng")!=null
                    && !execOnce)
            {
                try {
                    execOnce = true;
                    iMainservice.stopStreaming();
                    iMainservice.receiverChanged(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            updateButtons();
            // Restores the saved boost. If this changes the progress, seekChange fires and sends
            // the matching gain to the service.
            seekBar.setProgress(sp.getMicBoost());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Runs only on an unexpected disconnect; unbindService in onPause does not trigger it.
            iMainservice = null;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(mConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_settings:
                Intent i = new Intent(this,SettingsActivity.class);
                i.putExtra("called","");
                startActivity(i);
                return true;
            case R.id.action_exit:
                // Unlike the settings case, this breaks instead of returning true, so the item
                // also reaches the superclass handler.
                exit();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Records request 1 and defers stopping until the interstitial closes, or stops at once when
     * no ad is loaded.
     */
    private final View.OnClickListener stopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            whichOneAd = 1;
            try {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }else
                    stopStreaming();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Records request 0 and defers starting until the interstitial closes, or starts at once when
     * no ad is loaded.
     */
    private final View.OnClickListener startListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            whichOneAd = 0;
            try {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }else
                    startStreaming();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }


        }
    };
}
