package com.dorvinix.guis;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Android's AudioManager takes a single key=value pair without a closing ';', as the service sends
 * it; Robolectric's shadow insists on one, so this hands it on in that form.
 */
@Implements(AudioManager.class)
public class AudioParametersShadow extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
