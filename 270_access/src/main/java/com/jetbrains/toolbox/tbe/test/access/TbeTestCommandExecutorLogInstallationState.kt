/*
 * Logs the installation state of one IDE and, when that state is measurable, follows its progress
 * values and hands each one to logInstallationProgressCollector.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlin.jvm.internal.Ref
import org.tinylog.kotlin.Logger

private suspend fun TbeTestCommandExecutor.logInstallationState(id: IdeId, state: State) {
    Logger.info("Toolbox installation progress for ${id}: ${describeForLog(state)}")

    if (state is ChannelState.Measurable<*>) {
        // A mutable holder shared by every collector call, so updates persist between emissions;
        // it starts at -1, below any decile from 0 up.
        val lastLoggedDecile = Ref.IntRef().apply { element = -1 }

        // Collecting a StateFlow never completes, so this call does not return
        state.progress.value.collect {
            logInstallationProgressCollector(lastLoggedDecile, state, id, it)
        }
    }
}
