/*
 * Forwards each source change type unchanged to the project list manager's change notification.
 */
package com.jetbrains.toolbox

internal class ProjectsManagerRefreshJob(private val projectListManager: ProjectListManager) :
    suspend (SourceChangeType) -> Unit {
    override suspend fun invoke(sourceChangeType: SourceChangeType) {
        projectListManager.notifyChanged(sourceChangeType)
    }
}
