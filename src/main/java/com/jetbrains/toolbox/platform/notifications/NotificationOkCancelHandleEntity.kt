/*
 * Defines a database entity that ties one notification to a CompletableDeferred, which later holds
 * the ok/cancel outcome. A caller creates it inside a change through new, passing a deferred it
 * keeps for itself. new refuses a second handle for the same notification, and
 * manageOkCancelNotifications awaits each handle's outcome.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import kotlinx.coroutines.CompletableDeferred

/**
 * Stores the ok/cancel outcome for a notification.
 *
 * There is no more than 1 [NotificationOkCancelHandleEntity] per [NotificationEntity].
 */
class NotificationOkCancelHandleEntity(override val eid: EID) : Entity {
  val notification: NotificationEntity by notificationAttr
  val outcome: CompletableDeferred<NotificationOkCancelOutcome> by outcomeAttr

  companion object : EntityType<NotificationOkCancelHandleEntity>(
    NotificationOkCancelHandleEntity::class,
    ::NotificationOkCancelHandleEntity
  ) {
    /**
     * The UNIQUE flag allows at most one handle per notification, and it lets
     * notificationAttr.entity(notification) find that single handle.
     */
    internal val notificationAttr: Required<NotificationEntity> = requiredRef("notification", RefFlags.UNIQUE)
    /**
     * The attribute stores the deferred object itself, so whoever completes it is seen by everyone
     * awaiting outcome.
     */
    internal val outcomeAttr: Required<CompletableDeferred<NotificationOkCancelOutcome>> =
      requiredTransient("outcome", Indexing.INDEXED, null)

    fun ChangeScope.new(
      notification: NotificationEntity,
      outcome: CompletableDeferred<NotificationOkCancelOutcome>,
    ): NotificationOkCancelHandleEntity {
      // A duplicate throws IllegalStateException through error, and no entity is created.
      if (notificationAttr.entity(notification) != null) {
        error("NotificationOkCancelHandleEntity already exists for notification $notification")
      }
      // Both attributes are required, so they are set together in the entity's initializer.
      return NotificationOkCancelHandleEntity.new {
        it[NotificationOkCancelHandleEntity.notificationAttr] = notification
        it[NotificationOkCancelHandleEntity.outcomeAttr] = outcome
      }
    }
  }
}
