/*
 * Draws a decorative background behind a subscription card, but only for the APP and DUL
 * subscription ids. When the card becomes active, the background fades in and moves; when it stops
 * being active, it jumps straight back. The remaining helpers are independent of each other. One
 * logs the expanded or collapsed state and saves it to storage in a coroutine. Two ChangeScope
 * helpers either keep or recreate the single RequestAvailableToolsEntity for a reason. The last
 * logs an update-all mouse action and then calls updateAll.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.tools.entities.available.requests.RequestAvailableToolsEntity
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.ui.views.tools.available.components.AppBackground
import com.jetbrains.toolbox.ui.views.tools.available.components.DulBackground
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.IslandShape as islandShape

// Animated hover background for subscription cards, along with the logging and
// database updates triggered from the available-tools page.

@Composable
private fun BoxScope.SubscriptionHoverBackground(
    subscriptionId: String,
    active: Boolean,
) {
    val isApp = subscriptionId == SubscriptionId.registry.APP.value
    val isDul = subscriptionId == SubscriptionId.registry.DUL.value
    // Any other subscription id returns here, before any animation state is created, so nothing is
    // drawn.
    if (!isApp && !isDul) return

    // All four animations share one timing. On activation they run a 1200 ms ease-in-out tween
    // after a 100 ms delay; on deactivation, snap jumps to the target at once.
    val alpha = animateFloatAsState(
        targetValue = if (active) 1f else 0f,
        animationSpec = if (active) {
            tween(durationMillis = 1200, delayMillis = 100, easing = EaseInOut)
        } else {
            snap()
        },
    )
    // Only APP cards drift right, to 20 dp; DUL cards stay at x 0.
    val offsetX = animateDpAsState(
        targetValue = if (isApp && active) 20.dp else 0.dp,
        animationSpec = if (active) {
            tween(durationMillis = 1200, delayMillis = 100, easing = EaseInOut)
        } else {
            snap()
        },
    )
    // Only DUL cards rise 10 dp, since a negative y offset moves the content up.
    val offsetY = animateDpAsState(
        targetValue = if (isDul && active) (-10).dp else 0.dp,
        animationSpec = if (active) {
            tween(durationMillis = 1200, delayMillis = 100, easing = EaseInOut)
        } else {
            snap()
        },
    )
    // A DUL card rests tilted 6.5 degrees while inactive and straightens to 0 over the tween. The
    // tilt is hidden at rest because alpha is 0 then.
    val angle = animateFloatAsState(
        targetValue = if (isDul && !active) 6.5f else 0f,
        animationSpec = if (active) {
            tween(durationMillis = 1200, delayMillis = 100, easing = EaseInOut)
        } else {
            snap()
        },
    )

    // Clip comes before offset and rotate in the chain, so the shifted or tilted background is cut
    // to the island shape at the card's own bounds.
    Box(
        modifier = Modifier.matchParentSize().clip(islandShape).alpha(alpha.value).offset(offsetX.value, offsetY.value)
            .rotate(angle.value),
        contentAlignment = Alignment.TopStart,
    ) {
        if (isApp) {
            AppBackground()
        } else {
            DulBackground()
        }
    }
}

private fun onSubscriptionsExpandedChanged(
    statisticsManager: StatisticsManager,
    windowId: String,
    pageScope: CoroutineScope,
    storageManager: StorageManager,
    expanded: Boolean,
) {
    // The log call runs immediately, while the storage write happens later on pageScope.
    statisticsManager.logger.log(Fus.States.UI.availableSubscriptions, expanded, windowId)
    pageScope.launch {
        storageManager.change {
            soft {
                it.availableSubscriptionsExpanded = expanded
            }
        }
    }
}

private fun ChangeScope.ensureRequestForReason(reason: String) {
    // Repeated calls with the same reason leave exactly one request.
    val existing = RequestAvailableToolsEntity.findByReason(reason)
    if (existing == null) {
        RequestAvailableToolsEntity.request(reason)
    }
}

private fun ChangeScope.replaceRequestForReason(reason: String) {
    // Any existing request for this reason is deleted first, so a fresh entity is always created.
    RequestAvailableToolsEntity.findByReason(reason)?.let { delete(it) }
    RequestAvailableToolsEntity.request(reason)
}

private fun ToolsListViewModel.logToolsUpdateAll(statisticsManager: StatisticsManager, windowId: String) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.tools) {
        action = FusEnums.UIAction.UPDATE_ALL
        generator = FusEnums.UIGenerator.MOUSE
        // The `this.` prefix is needed because the parameter shadows the builder's windowId.
        this.windowId = windowId
    }
    updateAll()
}
