/*
 * Keeps one presentation record per NotificationEntity, holding its display state and whether the
 * user may close it. getOrNew looks the record up through the notification reference and creates
 * one only if none exists, starting as an unread popup. State changes go through the transitions
 * of NotificationPresentationState, and every write needs a ChangeScope.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

/**
 * An entity that represents a [NotificationEntity] and how it is currently being displayed to the user.
 */
public class NotificationPresentationEntity(override val eid: EID) : Entity {
  public companion object : EntityType<NotificationPresentationEntity>(NotificationPresentationEntity::class, ::NotificationPresentationEntity) {
    /**
     * UNIQUE lets this reference act as a lookup key, so ofOrNull finds at most one presentation
     * per notification.
     */
    private val notificationAttr = requiredRef<NotificationEntity>("notification", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    private val stateAttr = requiredTransient<NotificationPresentationState>("state")
    private val closableAttr = requiredTransient<Boolean>("closable")

    context(_: ChangeScope)
    public fun getOrNew(notification: NotificationEntity): NotificationPresentationEntity =
      ofOrNull(notification) ?: new {
        it[notificationAttr] = notification
        it[stateAttr] = NotificationPresentationState.PopupUnread
        it[closableAttr] = !notification.important
      }

    public fun ofOrNull(notification: NotificationEntity): NotificationPresentationEntity? =
      notificationAttr.entity(notification)
  }

  public val notification: NotificationEntity by notificationAttr
  public val state: NotificationPresentationState by stateAttr
  /**
   * A flag for whether this notification is closable in the UI. Important notifications start out not closable.
   */
  public val closable: Boolean by closableAttr

  context(_: ChangeScope)
  public fun markAsRead() {
    this[stateAttr] = state.markAsRead()
  }

  context(_: ChangeScope)
  public fun moveToNotificationCenter() {
    // Only popup states change. For example, PopupRead becomes NotificationCenterRead, while
    // notification-center states stay as they are.
    this[stateAttr] = state.moveToNotificationCenter()
  }

  context(_: ChangeScope)
  public fun moveToNotificationCenterAsRead() {
    // This also marks the notification read, whatever the current state. For example, PopupUnread
    // becomes NotificationCenterRead, where moveToNotificationCenter would give
    // NotificationCenterUnread.
    this[stateAttr] = NotificationPresentationState.NotificationCenterRead
  }

  context(_: ChangeScope)
  public fun setClosable(closable: Boolean) {
    this[closableAttr] = closable
  }
}
