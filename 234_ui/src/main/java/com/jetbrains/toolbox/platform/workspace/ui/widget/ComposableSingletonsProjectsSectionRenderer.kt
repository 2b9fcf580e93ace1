/*
 * Holds two reusable composable lambdas. One draws a workspace entity as a Workspace with a
 * compact description and passes the caller's modifier through. The other shows the translated
 * "Projects" title.
 */
package com.jetbrains.toolbox.platform.workspace.ui.widget

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity
import com.jetbrains.toolbox.platform.workspace.ui.CompactWorkspaceDescription
import com.jetbrains.toolbox.platform.workspace.ui.Workspace
import com.jetbrains.toolbox.ui.LocalI18n

internal object ComposableSingletonsProjectsSectionRendererKt {
    internal val `lambda-1`: @Composable (WorkspaceEntity, Modifier) -> Unit =
            { workspace, modifier ->
                Workspace(workspace, modifier = modifier) { CompactWorkspaceDescription(it) }
            }
    /**
     * Reads LocalI18n.current when composed, so the title follows the active translations.
     */
    internal val `lambda-3`: @Composable () -> Unit =
            {
                Text(LocalI18n.current.tr("Projects"))
            }

}
