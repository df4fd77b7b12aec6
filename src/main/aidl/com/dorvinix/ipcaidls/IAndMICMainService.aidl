package com.dorvinix.ipcaidls;

interface IAndMICMainService {
    void stopStreaming();
    void startStreaming();
    void setGain(float gain);
    float getGain();
    boolean isStarted();
    void setSpeakerOn(boolean isenable);
    boolean isSpeakerOn();
    void receiverChanged(int isSet);
    void settingsChanged();
}
