/*
 * Turns indexing callbacks for one project into UI state. Progress values are written into the
 * shared IndexingProgressEntity inside a change transaction. Finish, warning and error events
 * become snackbars. Each callback only launches a coroutine on the given scope, so it returns
 * without waiting for the update or snackbar.
 */
package com.jetbrains.toolbox.embark

import ai.grazie.code.indexing.model.client.IndexingProgressListener
import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.model.ProjectId
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class IndexingProgressListenerImpl
private constructor(
    private val coroutineScope: CoroutineScope,
    private val snackbarManager: SnackbarManager,
    private val progressEntity: IndexingProgressEntity,
    val projectId: ProjectId,
    val projectName: String,
) : IndexingProgressListener {
    override fun onProgressUpdate(newProgress: Int) {
        // The "last reported" value is read outside any transaction, so it may not yet include
        // updates from earlier launches.
        Logger
            .trace("Indexing progress ($projectName): $newProgress% (last reported: ${progressEntity.progress}%)")

        // The update runs inside change with progressEntity as receiver, so the entity is only
        // modified within a transaction.
        coroutineScope.launch { change { with(progressEntity) { updateIndexingProgress(newProgress) } } }
    }

    override fun onIndexingFinished(totalClusters: Int) {
        Logger.trace("Finished indexing $projectName")

        coroutineScope.launch {
            snackbarManager.showSnackbar(
                SnackbarInfo(
                    "EmbArk",
                    "Finished indexing project $projectName. Total clusters: $totalClusters.",
                    id = "embark indexing finished ($projectId)",
                    duration = InAppNotificationDuration.Short,
                )
            )
        }
    }

    override fun onWarning(warning: Throwable) {
        coroutineScope.launch {
            snackbarManager.showSnackbar(
                SnackbarInfo(
                    "EmbArk",
                    "Warning while indexing project $projectName: ${warning.message}.",
                    id = "embark indexing warning ($projectId): ${warning.message}",
                    duration = InAppNotificationDuration.Long,
                    actionLabel = "Dismiss",
                )
            )
        }
    }

    override fun onError(error: Throwable) {
        coroutineScope.launch {
            snackbarManager.showSnackbar(
                SnackbarInfo(
                    "EmbArk",
                    "Error while indexing project $projectName: ${error.message}.${
                            error.cause?.let { " Cause: ${it.message}." } ?: ""
                        }",
                    id = "embark indexing error ($projectId): ${error.message}",
                    duration = InAppNotificationDuration.Indefinite,
                    actionLabel = "Dismiss",
                )
            )
        }
    }
}
