/*
 * Holds app-wide settings in memory for the life of the process. They are loaded from an
 * AppPreferences store when the application is created and written back only when saveSettings is
 * called. Setters change only the fields, so their changes are lost unless saved. The class also
 * keeps the current server's details, parsed from a colon-separated string, and a flag that
 * reports the first startup check once.
 */
package com.dorvinix.wma;

import android.app.Application;
import android.content.pm.PackageManager;

import net.grandcentrix.tray.AppPreferences;

public class SharedPrefs extends Application {
    String SHARED_PREFS = "WSMA";

    AppPreferences prefs;

    int controlPort;
    boolean isFirstTime;
    int shakeSensitivity;
    int searchTimeout;
    boolean shakeStatus;
    boolean hideNoti;
    int micBoost;

    String currentIP;

    ConnDets globConnDets;

    boolean firstRun = true;

    /**
     * The store must exist before refreshSettings reads from it, so this order is required.
     */
    public void onCreate(){
        prefs = new AppPreferences(getApplicationContext());
        refreshSettings();
    }

    /**
     * Keys here must match those read in refreshSettings, or saved values will never be loaded
     * back.
     */
    public void saveSettings(){
        prefs.put("ift",isFirstTime);
        prefs.put("cp",controlPort);
        prefs.put("sksens",shakeSensitivity);
        prefs.put("sto",searchTimeout);
        prefs.put("sk",shakeStatus);
        prefs.put("hn",hideNoti);
        prefs.put("cip",currentIP);
        prefs.put("micb",micBoost);
    }

    /**
     * Missing keys fall back to defaults, such as port 8888, search timeout 30000 and mic boost
     * 30. globConnDets and firstRun are left untouched.
     */
    public void refreshSettings(){
        controlPort = prefs.getInt("cp", 8888);
        searchTimeout = prefs.getInt("sto",30000);
        shakeStatus = prefs.getBoolean("sk",false);
        hideNoti = prefs.getBoolean("hn",false);
        currentIP = prefs.getString("cip","");
        micBoost = prefs.getInt("micb",30);
        shakeSensitivity = prefs.getInt("sksens",1);
        isFirstTime = prefs.getBoolean("ift",true);
    }

    /**
     * As a non-static inner class, each instance needs an enclosing SharedPrefs.
     */
    public class ConnDets{
        public String ip;
        public String serverName;
        public int port;
        public ConnDets(String ip, String serverName, int port){
            this.ip = ip;
            this.serverName = serverName;
            this.port = port;
        }
    }

    //Getters, setters and remaining methods

    public int getControlPort() {
        return controlPort;
    }

    public int getSearchTimeout() {
        return searchTimeout;
    }

    public boolean getShakeStatus() {
        return shakeStatus;
    }

    /**
     * Queries the package manager on each call rather than caching the answer.
     */
    public boolean isAccelerometerAvailable(){
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    public boolean getHideNoti(){
        return hideNoti;
    }

    public ConnDets getCurrentServerDets(){
        return globConnDets;
    }

    /**
     * Returns true on the first call for this instance and false on every later call.
     */
    public boolean isStartupCheck(){
        boolean temp = false;
        if (firstRun){
            firstRun = false;
            temp = true;
        }
        return temp;
    }

    public int getMicBoost() {
        return micBoost;
    }

    public int getShakeSensitivity() {
        return shakeSensitivity;
    }

    public boolean getIsFirstTime(){
        return isFirstTime;
    }

    public void setIsFirstTime(boolean sk){
        isFirstTime = sk;
    }

    public void setControlPort(int port){ controlPort = port; }

    public void setShakeSensitivity(int sk){ shakeSensitivity= sk; }

    public void setSearchTimeout(int timeout){ searchTimeout = timeout; }

    public void setShakeStatus(boolean sk){
        shakeStatus = sk;
    }

    public void setHideNoti(boolean hn){
        hideNoti = hn;
    }

    /**
     * After trimming, the string is read as name:port:ip, so "Desk:9000:hostA" gives serverName
     * Desk, port 9000 and ip hostA. Fewer than three parts or a non-numeric port throws.
     */
    public void setCurrentServerDets(String ip){
        if (ip==null || ip.equals("")){
            globConnDets = null;
            return;
        }
        String s[] = ip.trim().split(":");
        globConnDets = new ConnDets(s[2], s[0], Integer.parseInt(s[1]));
    }

    public void setMicBoost(int i){
        micBoost = i;
    }
}
