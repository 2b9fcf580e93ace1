package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.MoreIcon

/**
 * Shared composable lambdas used by the welcome view.
 */
internal object ComposableSingletonsWelcomeView {

    /**
     * "More" icon.
     */
    val moreIcon: @Composable () -> Unit = { MoreIcon(null) }
}
