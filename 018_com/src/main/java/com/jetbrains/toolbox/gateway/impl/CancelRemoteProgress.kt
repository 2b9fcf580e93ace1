/*
 * Cancels a remote progress through the network progress service, sending the title localized on
 * this side and wrapped so that it is kept as is.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import org.tinylog.kotlin.Logger

private suspend fun RemoteToolStateManager.cancelRemoteProgress(progressId: NetworkProgressId, title: LocalizableString) {
    try {
        networkProgressStateService.cancel(progressId, LocalizableStringDto.KeepAsIs(title.localize(i18n.value)))
    } catch (e: Throwable) {
        // Only a non-fatal not-found error is logged and dropped; any other throwable goes on to
        // the caller.
        if (e is NetworkProgressNotFoundException && !e.isFatal()) {
            Logger.warn("Cancelling non-existent remote progress")
        } else throw e
    }
}
