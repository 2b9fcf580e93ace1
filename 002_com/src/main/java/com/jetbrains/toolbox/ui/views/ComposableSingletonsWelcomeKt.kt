/*
 * Keeps one shared instance of a parameterless more-icon lambda and of three icon lambdas that
 * take their size as a Dp argument. The three sized lambdas differ only in which Gateway icon they
 * draw: add, folder or vcs.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.components.MoreIcon
import icons.Gateway
import icons.gateway.Add
import com.jetbrains.toolbox.platform.images.assets.vector.folder
import com.jetbrains.toolbox.platform.images.assets.vector.vcs
import org.jetbrains.crystal.Icon

/**
 * Shared composable lambdas for Welcome.kt.
 */
internal object `ComposableSingletons$WelcomeKt` {
    internal val lambda_1 = composableLambdaInstance(902906209, false) @Composable { MoreIcon(null) }
        as @Composable () -> Unit

    /**
     * The caller chooses the size. For example, passing 16.dp draws the add icon 16.dp across.
     */
    internal val lambda_2 = composableLambdaInstance(1519725156, false) @Composable { iconSize: Dp ->
        Icon(Gateway.add, size = iconSize)
    } as @Composable (Dp) -> Unit

    /**
     * Same shape as lambda_2, but draws the folder icon.
     */
    internal val lambda_3 = composableLambdaInstance(1942946253, false) @Composable { iconSize: Dp ->
        Icon(Gateway.folder, size = iconSize)
    } as @Composable (Dp) -> Unit

    /**
     * Same shape as lambda_2, but draws the vcs icon.
     */
    internal val lambda_4 = composableLambdaInstance(-2066885140, false) @Composable { iconSize: Dp ->
        Icon(Gateway.vcs, size = iconSize)
    } as @Composable (Dp) -> Unit
}
