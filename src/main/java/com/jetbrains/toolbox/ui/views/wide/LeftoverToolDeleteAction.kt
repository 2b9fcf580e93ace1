/*
 * Binds a delete callback to one tool as a no-argument function, so each list row gets an action
 * that deletes its own tool.
 */
package com.jetbrains.toolbox.ui.views.wide

import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState

/**
 * A single delete action tied to a specific tool.
 */
internal class LeftoverToolDeleteAction(
    private val onDelete: (LeftoverIDEDirectoriesViewState.ToolWithInfo) -> Unit,
    private val toolWithInfo: LeftoverIDEDirectoriesViewState.ToolWithInfo
) : () -> Unit {
    fun runDelete() {
        onDelete.invoke(toolWithInfo)
    }

    override fun invoke() {
        runDelete()
    }
}
