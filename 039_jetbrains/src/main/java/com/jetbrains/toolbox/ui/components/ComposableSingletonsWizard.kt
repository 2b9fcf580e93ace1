/*
 * Holds two shared composable lambdas: one in an AnimatedVisibilityScope that leaves a blank gap,
 * and one with an empty body.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object `ComposableSingletons$WizardKt` {
    private val `lambda$-1801092629`: @Composable AnimatedVisibilityScope.() -> Unit = {
        Spacer(Modifier.height(DefaultWizardNavigatorHeight))
    }

    internal val `lambda$-1519004971`: @Composable () -> Unit = {
    }
}
