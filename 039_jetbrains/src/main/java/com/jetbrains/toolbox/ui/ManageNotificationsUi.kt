/*
 * Shows an OS notification for notification entities that ask for one, but only while no app
 * window is both visible and not minimized. One coroutine in the given scope runs this check per
 * entity, and the check reads window state at that moment.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.desktop.showSystemNotification
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.ui.window.WindowEntity
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun manageNotificationsUi(
    cs: CoroutineScope,
    i18n: I18n,
) {
    cs.launch {
        NotificationEntity.each()
            .launchOnEach { it ->
                val anyVisibleWindow = WindowEntity.all().any { it.isVisible && !it.isMinimized }
                if (it.showSystemNotificationIfNeeded && !anyVisibleWindow) {
                    useEntity(it) {
                        // With a description, the title is the entity's title and the message is
                        // the description. Without one, the title is "JetBrains Toolbox" and the
                        // message is the entity's title.
                        showSystemNotification(
                            title = (it.description
                                ?.let { _ -> it.title }
                                ?: notr("JetBrains Toolbox")).localize(i18n),
                            message = (it.description
                                ?: it.title).localize(i18n),
                            bytes = null
                        )
                    }
                }
        }
    }
}
