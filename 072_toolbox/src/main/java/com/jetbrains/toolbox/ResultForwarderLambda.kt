/*
 * Forwards each ChangeType it receives to the project list manager's notifyChange.
 */
package com.jetbrains.toolbox

internal class ResultForwarderLambda(
    private val projectListManager: ProjectListManager
) : (ChangeType) -> Unit {

    override fun invoke(change: ChangeType) {
        projectListManager.notifyChange(change)
    }
}
