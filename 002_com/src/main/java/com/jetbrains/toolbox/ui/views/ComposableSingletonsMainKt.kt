/*
 * Holds two composable lambdas, each built once when the object initializes, so every use shares
 * one instance: an empty AnimatedVisibilityScope body and one that draws MainMenuBadge.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambdas for Main.kt.
 */
internal object `ComposableSingletons$MainKt` {
    // Empty content for FastFadeInOut
    internal val lambda_1 = composableLambdaInstance(789482557, false) @Composable { _: AnimatedVisibilityScope -> }
        as @Composable AnimatedVisibilityScope.() -> Unit
    internal val lambda_2 = composableLambdaInstance(-1707833116, false) @Composable { MainMenuBadge() }
        as @Composable () -> Unit
}
