/*
 * Runs the windows service as a Compose application inside the caller's coroutine scope.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.launchApplication
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

internal class WindowsServiceLauncher(
    private val service: ComposeWindowsService,
    private val rhizomeContext: CoroutineContext,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // launchApplication starts the application in a new coroutine and returns without waiting,
        // so the log line follows the start.
        scope.launchApplication {
            WindowsServiceContent(service, rhizomeContext)
        }
        Logger.info("Windows service has launched")
    }
}
