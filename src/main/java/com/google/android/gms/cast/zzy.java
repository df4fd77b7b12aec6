/*
 * Keeps a service and its notification settings, and when run passes both to
 * CastRemoteDisplayLocalService.access$1700, so that call can be queued as a Runnable.
 */
package com.google.android.gms.cast;

final class zzy implements Runnable {
   private CastRemoteDisplayLocalService service;
   private CastRemoteDisplayLocalService.NotificationSettings settings;

   zzy(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
      this.service = service;
      this.settings = settings;
   }

   @Override
   public final void run() {
      CastRemoteDisplayLocalService.access$1700(this.service, this.settings);
   }
}
