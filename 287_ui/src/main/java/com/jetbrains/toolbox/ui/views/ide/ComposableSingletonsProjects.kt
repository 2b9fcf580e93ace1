package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.MoreIcon
import org.jetbrains.crystal.Icon

/**
 * Shared composable lambdas used by the projects view.
 */
internal object ComposableSingletonsProjects {

    /**
     * "Add" icon at the given size.
     */
    val addIcon: @Composable (Dp) -> Unit = { size -> Icon(GenericImageKeys.Add, size = size) }

    /**
     * Folder icon at the given size.
     */
    val folderIcon: @Composable (Dp) -> Unit = { size -> Icon(GenericImageKeys.Folder, size = size) }

    /**
     * VCS icon at the given size.
     */
    val vcsIcon: @Composable (Dp) -> Unit = { size -> Icon(GenericImageKeys.Vcs, size = size) }

    /**
     * "More" icon.
     */
    val moreIcon: @Composable () -> Unit = { MoreIcon(null) }
}
