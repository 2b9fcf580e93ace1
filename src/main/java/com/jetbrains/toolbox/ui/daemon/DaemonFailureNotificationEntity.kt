/*
 * Stores a daemon-failure notification as an entity in the rhizomedb store. create fills all three
 * attributes, and both create and markUploading must run inside a ChangeScope. The notification
 * reference is declared with CASCADE_DELETE.
 */
package com.jetbrains.toolbox.ui.daemon

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureDiagnostics
import com.jetbrains.toolbox.platform.notifications.NotificationEntity

/** A daemon failure notification on screen, with the diagnostics its "Share logs" uploads and whether they are uploading. */
class DaemonFailureNotificationEntity(override val eid: EID) : Entity {
  companion object : EntityType<DaemonFailureNotificationEntity>(DaemonFailureNotificationEntity::class, ::DaemonFailureNotificationEntity) {
    private val diagnosticsAttr = requiredTransient<DaemonFailureDiagnostics>("diagnostics")
    private val notificationAttr = requiredRef<NotificationEntity>("notification", RefFlags.CASCADE_DELETE)
    private val uploadingAttr = requiredTransient<Boolean>("uploading")

    context(_: ChangeScope)
    fun create(diagnostics: DaemonFailureDiagnostics, notification: NotificationEntity): DaemonFailureNotificationEntity = new {
      it[diagnosticsAttr] = diagnostics
      it[notificationAttr] = notification
      // The flag starts false, so it becomes true only through markUploading.
      it[uploadingAttr] = false
    }
  }

  val diagnostics: DaemonFailureDiagnostics by diagnosticsAttr
  val notification: NotificationEntity by notificationAttr
  val uploading: Boolean by uploadingAttr

  context(_: ChangeScope)
  /**
   * No member of this class sets the flag back to false, so once marked it stays true for this
   * entity.
   */
  fun markUploading() {
    this[uploadingAttr] = true
  }
}
