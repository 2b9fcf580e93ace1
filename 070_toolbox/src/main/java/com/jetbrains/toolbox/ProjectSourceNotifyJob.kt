package com.jetbrains.toolbox

// Helper class that notifies about source changes
internal class ProjectSourceNotifyJob(
    private val sourceKind: ProjectSourceSyncJob,
) {
    suspend fun run() {
        sourceKind.mapKind.messageEmitter.emit(sourceKind.changeType)
    }
}
