/*
 * Asks the application manager to schedule a refresh of the applications list, tagging the request
 * as caused by a settings change.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import name.kropp.kotlinx.gettext.I18n

class ApplicationsListRefresher (
    private val applicationManager: ApplicationManagerImpl,
) {
    suspend fun refresh(i18n: I18n) {
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.SETTINGS_CHANGED)

    }
}
