/*
 * Clears the stored feed update time and schedules a list refresh when the signed-in account
 * changes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import kotlinx.coroutines.flow.update

internal suspend fun ApplicationManagerImpl.onAccountChanged(old: JetBrainsAccount?, account: JetBrainsAccount?) {
    // Ids are compared, so login, logout and switching accounts all trigger this, while null to
    // null does not.
    if (old?.id != account?.id) {
        storageManager.storage.update { storage -> storage.copy(lastFeedUpdateTime = 0L) }
        scheduleApplicationsListRefresh(ModelUpdateReason.LOGGED_IN)
    }
}
