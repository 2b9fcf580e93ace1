/*
 * Resolves a DownloadManager and a CoroutineScope from the Koin scope and passes both to a new
 * BackgroundTaskScheduler.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class BackgroundTaskSchedulerDefinition : (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): Any {
        val downloadManager = scope.get<DownloadManager>()
        // The CoroutineScope is looked up in the container, not created here, so its lifetime is
        // not tied to this factory.
        val coroutineScope = scope.get<CoroutineScope>()

        return BackgroundTaskScheduler(downloadManager, coroutineScope)
    }
}
