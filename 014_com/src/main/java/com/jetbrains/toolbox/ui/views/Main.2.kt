/*
 * Renders a top-aligned column of notifications: a "checking for updates" message while the
 * applications refresher is refreshing, then one progress message per client in the notification
 * manager's progress list. Both parts collect flows from composition locals, so the column
 * recomposes whenever the refresh status or the client list changes. Descendants get the
 * notification background as their island color.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalNotificationManager
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.components.CheckingForUpdatesMessage
import com.jetbrains.toolbox.ui.components.CwmProgressMessage
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun NotificationList(modifier: Modifier = Modifier, notificationModifier: Modifier = Modifier) {
    val applicationsRefresher = LocalApplicationsRefresher.current
    // The delegated state means any new status emitted by the refresher recomposes this function.
    val refreshStatus by applicationsRefresher.status.collectAsState()

    CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.notificationBackground) {

        // Content size changes are animated, so the column grows or shrinks smoothly as messages
        // appear or disappear.
        Column(
            modifier = modifier.animateContentSize(animationSpec = fastTween()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Refreshes triggered by showing the window don't get the "checking for updates" message
            if (refreshStatus is ApplicationsRefreshStatus.Refreshing) {
                // A delegated property cannot be smart cast, so the explicit cast is needed even
                // after the type check.
                if ((refreshStatus as ApplicationsRefreshStatus.Refreshing).reason != ModelUpdateReason.WINDOW_SHOWN) {
                    CheckingForUpdatesMessage(notificationModifier)
                }
            }

            // Client progress messages always come after the update message, keeping that message
            // at the top.
            CWMNotificationsList(notificationModifier = notificationModifier)
        }
    }
}

@Composable
private fun ColumnScope.CWMNotificationsList(notificationModifier: Modifier = Modifier) {
    // The cast throws if the provided manager is any other implementation.
    val notificationService = LocalNotificationManager.current as NotificationManagerImpl
    val notificationList by notificationService.clientProgressList.collectAsState()

    // Each client is a pair whose second element supplies both the progress flow and the cancel
    // callback.
    notificationList.forEach { client ->
        val progressFlow by client.second.progressFlow.collectAsState(null)

        // Collection starts from null, so a client shows nothing until its flow emits an item, and
        // a null emission hides it again.
        progressFlow?.let { cwmProgressItem ->
            CwmProgressMessage(item = cwmProgressItem, modifier = notificationModifier, onCancel = client.second.onCancel)
        }
    }
}
