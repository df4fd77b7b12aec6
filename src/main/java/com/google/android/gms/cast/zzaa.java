/*
 * Completion callback for a task that stops a remote display. It logs the outcome through the
 * service's zzdv. When the task failed and zzepa holds callbacks, it also reports an error Status
 * to them. In every case it then calls access$2600 with the service and null.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
   private CastRemoteDisplayLocalService service;

   zzaa(CastRemoteDisplayLocalService service) {
      this.service = service;
   }

   @Override
   public final void onComplete(@NonNull Task<Void> task) {
      if (!task.isSuccessful()) {
         this.service.zzdv("Unable to stop the remote display, result unsuccessful");
         if (this.service.zzepa.get() != null) {
            this.service.zzepa.get().onRemoteDisplaySessionError(new Status(2202));
         }
      } else {
         this.service.zzdv("remote display stopped");
      }

      CastRemoteDisplayLocalService.access$2600(this.service, null);
   }
}
