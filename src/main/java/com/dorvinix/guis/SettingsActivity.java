/*
 * Edits the app's settings and passes them to the running main service. onCreate copies the values
 * held by the SharedPrefs application object into the fields and hides the shake controls when no
 * accelerometer is reported. save, which takes a View as a click handler does, writes the fields
 * back, stores them, notifies the service and closes the screen. The service is bound in onResume
 * and unbound in onPause, so iMainservice is usable only between its connection and the next
 * pause.
 */
package com.dorvinix.guis;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorvinix.ipcaidls.IAndMICMainService;
import com.dorvinix.services.AndMICMainService;
import com.dorvinix.wma.R;
import com.dorvinix.wma.SharedPrefs;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected runs and null again after a disconnect, which is why save
     * checks it before calling.
     */
    IAndMICMainService iMainservice;
    SharedPrefs sp;

    EditText controlPort, searchTimeout;
    CheckBox shake, hideNoti;
    Spinner shakeSensitivity;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            iMainservice = IAndMICMainService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            iMainservice = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF008000));

        // Works only while the manifest's application class is SharedPrefs; any other class makes
        // this cast throw ClassCastException.
        sp = (SharedPrefs) getApplication();

        controlPort = (EditText) findViewById(R.id.txtControlPort);
        searchTimeout = (EditText) findViewById(R.id.txtSearchTimeout);
        shake = (CheckBox) findViewById(R.id.chkShake);
        shakeSensitivity = (Spinner) findViewById(R.id.spnShakeSensitivity);
        hideNoti = (CheckBox) findViewById(R.id.chkHideNoti);

        controlPort.setText("" + sp.getControlPort());
        searchTimeout.setText("" + sp.getSearchTimeout());
        shake.setChecked(sp.getShakeStatus());
        // The sensitivity is stored as a position in the spinner's list, so the stored values and
        // the list order must agree.
        shakeSensitivity.setSelection(sp.getShakeSensitivity());
        hideNoti.setChecked(sp.getHideNoti());

        // Shake to toggle is offered only on a device with an accelerometer.
        if (!sp.isAccelerometerAvailable()) {
            shake.setVisibility(View.GONE);
            shakeSensitivity.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume binds and each pause unbinds, so the calls stay paired; BIND_AUTO_CREATE
        // creates the service if it is not running.
        bindService(new Intent(this, AndMICMainService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(mConnection);
    }

    /**
     * Keeps the settings, applies them to the running service and closes. A number field left
     * empty keeps the saved value.
     */
    public void save(View view) {
        // Integer.parseInt throws NumberFormatException for text that is not a whole number within
        // int range, such as 99999999999.
        if (controlPort.getText().length() > 0)
            sp.setControlPort(Integer.parseInt(controlPort.getText().toString()));
        if (searchTimeout.getText().length() > 0)
            sp.setSearchTimeout(Integer.parseInt(searchTimeout.getText().toString()));
        sp.setShakeStatus(shake.isChecked());
        sp.setShakeSensitivity(shakeSensitivity.getSelectedItemPosition());
        sp.setHideNoti(hideNoti.isChecked());
        // The values are stored before the service is told, so they are kept even when the service
        // is not bound or the call fails.
        sp.saveSettings();

        if (iMainservice != null) {
            try {
                iMainservice.settingsChanged();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
