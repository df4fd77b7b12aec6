/*
 * Tests two helper classes of CastRemoteDisplayLocalService directly, on a service built with new
 * and fields set by hand. One test checks what completing a stop task does to the callbacks and
 * the display. The other checks when the notification settings are applied.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CastRemoteDisplayTest {

    CastRemoteDisplayLocalService service = new CastRemoteDisplayLocalService();
    List<Status> errors = new ArrayList<>();
    CastRemoteDisplayLocalService.Callbacks callbacks = errors::add;

    /**
     * A failed task must reach the callbacks held in zzepa with status 2202 and clear display. A
     * successful one must clear display without a callback, leaving one entry in errors.
     */
    @Test
    public void aFailedStopReachesTheCallbacksAndEitherWayReleasesTheDisplay() {
        service.zzepa = new WeakReference<>(callbacks);
        service.display = ShadowDisplay.getDefaultDisplay();
        new zzaa(service).onComplete(Tasks.forException(new Exception("stop failed")));
        assertEquals(2202, errors.get(0).getStatusCode());
        assertNull(service.display);

        service.display = ShadowDisplay.getDefaultDisplay();
        new zzaa(service).onComplete(Tasks.<Void>forResult(null));
        assertEquals(1, errors.size());
        assertNull(service.display);
    }

    @Test
    public void theDeferredUpdateAppliesItsSettingsWhenRun() {
        // Building the Runnable must leave the settings unapplied; only run applies them.
        CastRemoteDisplayLocalService.NotificationSettings settings = new CastRemoteDisplayLocalService.NotificationSettings();
        Runnable update = new zzy(service, settings);
        assertNull(service.notificationSettings);
        update.run();
        assertSame(settings, service.notificationSettings);
    }
}
