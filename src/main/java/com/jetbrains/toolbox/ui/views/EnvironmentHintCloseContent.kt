package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.IconButton

/**
 * The dismiss action of the environment hint; clicking it rejects the hint.
 */
internal fun ComposableFinalActionsContent(hint: EnvironmentHintViewState): @Composable () -> Unit {
    return {
        // Clicking the close icon calls onReject. This content holds no other action.
        IconButton(GenericImageKeys.Close) { hint.onReject() }
    }
}
