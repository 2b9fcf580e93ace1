/*
 * Logs a failed installed-tools read as a warning, then emits LoadFailed to the given collector,
 * so its consumers get a failure state instead of the error.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

internal class InstalledToolsLoadFailureHandler {

    suspend fun handle(collector: FlowCollector<DisplayedInstalledTools>, e: Throwable) {
        Logger.warn(e, "Failed to read the installed tools list")
        collector.emit(DisplayedInstalledTools.LoadFailed)
    }
}
