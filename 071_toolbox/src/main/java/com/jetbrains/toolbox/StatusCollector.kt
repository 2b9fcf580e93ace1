/*
 * Handles refresh statuses one at a time. Because collectLatest cancels the handler for the
 * previous status when a new one arrives, handlers that suspend forever to keep their notification
 * alive are ended this way.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

context(_: I18n)
internal suspend fun CoroutineScope.collectStatuses(
    applicationsRefresher: ApplicationsRefresher,
    presenter: ApplicationsRefreshNotificationPresenter,
    settingsManager: SettingsManager,
    toolManager: ToolManager,
    coroutineScope: CoroutineScope
) {
    // Each emission cancels the still-running handler for the prior status before this one starts.
    applicationsRefresher.status.collectLatest { status ->
        handleStatus(status, presenter, settingsManager, toolManager, applicationsRefresher, coroutineScope)
    }
}
