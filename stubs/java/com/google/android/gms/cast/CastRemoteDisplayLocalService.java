package com.google.android.gms.cast;

import android.util.Log;
import android.view.Display;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

/**
 * Stand-in for Google Play services' CastRemoteDisplayLocalService: the remote display renderer is
 * not rebuilt here. It holds only what zzaa and zzy use: the callbacks, the notification settings
 * and the remote display.
 */
public class CastRemoteDisplayLocalService {

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status status);
    }

    public static final class NotificationSettings {
    }

    WeakReference<Callbacks> zzepa = new WeakReference<>(null);

    NotificationSettings notificationSettings;

    Display display;

    void zzdv(String message) {
        Log.d("CastRemoteDisplay", message);
    }

    static void access$1700(CastRemoteDisplayLocalService service, NotificationSettings settings) {
        service.notificationSettings = settings;
    }

    static void access$2600(CastRemoteDisplayLocalService service, Display display) {
        service.display = display;
    }
}
