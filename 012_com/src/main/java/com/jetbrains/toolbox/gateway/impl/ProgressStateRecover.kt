/*
 * Used as the catch handler on the state flow. Only a non-fatal NetworkProgressNotFoundException
 * is swallowed, replaced by one final hidden state; anything else is rethrown and still fails the
 * flow.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.i18n.notr
import kotlinx.coroutines.flow.FlowCollector

// Once the remote progress is gone, publish an empty hidden state instead of failing.
internal class ProgressStateRecover : suspend FlowCollector<ProgressState>.(Throwable) -> Unit {

    override suspend fun invoke(collector: FlowCollector<ProgressState>, e: Throwable) {
        if (e !is NetworkProgressNotFoundException) throw e
        // A not-found exception that isFatal reports as fatal is still rethrown.
        if (e.isFatal()) throw e

        collector.emit(
            ProgressState(
                title = notr(""),
                showHideButton = 0,
                hidden = true,
            )
        )
    }
}
