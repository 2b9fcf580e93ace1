/*
 * Holds two composable lambdas as shared single values: one shows the full description of a given
 * workspace inside a column, and the other draws the local image key at two units square.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon

internal object ComposableSingletonsWorkspaceKt {
    /**
     * The caller supplies the workspace, and the lambda passes it on to FullWorkspaceDescription
     * within the column's scope.
     */
    val `lambda-123646026`: @Composable ColumnScope.(workspace: WorkspacePresentation) -> Unit =
        { workspace: WorkspacePresentation ->
            FullWorkspaceDescription(workspace)
        }

    val `lambda-1742881625`: @Composable () -> Unit = {
        Icon(
            key = GenericImageKeys.Local,
            modifier = Modifier.size(2.unit),
        )
    }
}
