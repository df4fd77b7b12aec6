package com.google.android.gms.cast;

/**
 * Defers the call with the settings captured at construction until this runnable is run.
 */
final class zzy implements Runnable {
   private CastRemoteDisplayLocalService zzepo;
   private CastRemoteDisplayLocalService.NotificationSettings zzepr;

   zzy(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
      this.zzepo = service;
      this.zzepr = settings;
   }

   @Override
   public final void run() {
      CastRemoteDisplayLocalService.access$1700(this.zzepo, this.zzepr);
   }
}
