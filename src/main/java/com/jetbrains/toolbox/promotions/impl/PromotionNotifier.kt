/*
 * Shows a promotion as an indefinite notification with a primary button and an optional secondary
 * link, and records a dismissal once that notification is disposed. show runs under a mutex, skips
 * promotions already held in active, creates the notification inside change, logs a shown counter
 * and registers a dispose callback on the Rete taken from the scope's context. That callback
 * launches into the same scope and takes the mutex again. Only if the tracked entity is still this
 * one does it clear the entry, persist a PromotionDismissalEntity and log the dismissal. A click
 * on either action logs its type before running that action.
 */
package com.jetbrains.toolbox.promotions.impl

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.promotions.Promotion
import com.jetbrains.toolbox.promotions.PromotionId

import fleet.kernel.change
import fleet.kernel.onDispose
import fleet.kernel.rete.Rete

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PromotionNotifier(statisticsManager: StatisticsManager, private val coroutineScope: CoroutineScope) {
  private val fusLogger = statisticsManager.logger
  private val mutex = Mutex()
  /**
   * Maps each promotion id to its shown notification and is touched only under mutex, so one
   * promotion is never shown twice at the same time.
   */
  private val active = mutableMapOf<PromotionId, NotificationEntity>()

  suspend fun show(promotion: Promotion, accountId: String) = mutex.withLock {
    if (!active.containsKey(promotion.id)) {
      val entity = change {
        val presentation = promotion.presentation
        showNotification(
          NotificationCategory(
            "promotion-${promotion.id}",
            presentation.title,
          ),
          presentation.title,
          NotificationIcon(presentation.icon),
          NotificationSeverity.Generic,
          presentation.description,
          NotificationButton.primary(presentation.primaryAction.text) {
            // The action's closeOnClick decides whether the notification closes after the click.
            it.presentationBehaviorModifier.closeNotificationAfterExecution = presentation.primaryAction.closeOnClick
            fusLogger.log(Fus.Counters.Promotions.ctaClicked, promotion.id.value, FusEnums.PromotionCtaType.PRIMARY)
            presentation.primaryAction.onClick()
          },
          presentation.secondaryAction?.let { listOf(
            NotificationLink.default(it.text) {
              presentationBehaviorModifier.closeNotificationAfterExecution = it.closeOnClick
              fusLogger.log(Fus.Counters.Promotions.ctaClicked, promotion.id.value, FusEnums.PromotionCtaType.SECONDARY)
              it.onClick()
            }
          )},
          NotificationDuration.Indefinite,
          false,
          false,
        )
      }
      active[promotion.id] = entity
      fusLogger.log(Fus.Counters.Promotions.shown, promotion.id.value)

      // If the scope's context has no Rete, this throws after the notification is already shown
      // and tracked.
      val rete = coroutineScope.coroutineContext[Rete]
                   ?: error("PromotionNotifier requires a Rete in coroutineScope's context")
      entity.onDispose(rete) {
        // Launched into coroutineScope, so this runs after the callback returns and waits for any
        // show that holds the mutex.
        coroutineScope.launch {
          mutex.withLock {
            // Only record a dismissal if this notification is still the one tracked for the promotion
            if (active[promotion.id] !== entity) return@launch
            // Removing the entry lets a later show display this promotion again.
            active.remove(promotion.id)
            change { PromotionDismissalEntity.create(promotion.id, accountId) }
            fusLogger.log(Fus.Counters.Promotions.dismissed, promotion.id.value)
          }
        }
      }
    }
  }
}
