package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.jetbrains.toolbox.ui.components.WizardScope

/**
 * Composable lambdas used by Migration.kt.
 */
object `ComposableSingletons$MigrationKt` {
    /**
     * Draws the Toolbox logo with the given modifier.
     */
    internal var lambda_1: @Composable (Modifier) -> Unit = { modifier ->
        Image(painterResource("toolbox.svg"), null, modifier)
    }

    /**
     * Welcome step of the migration wizard.
     */
    internal var lambda_2: @Composable WizardScope.() -> Unit = { WelcomeStep() }

    /**
     * Migration step of the migration wizard.
     */
    internal var lambda_3: @Composable WizardScope.() -> Unit = { MigrationStep() }

    /**
     * Status shown while the migration is running.
     */
    internal var lambda_4: @Composable AnimatedVisibilityScope.() -> Unit = { MigrationStatus.Processing() }

    /**
     * Status shown when the migration has succeeded.
     */
    internal var lambda_5: @Composable AnimatedVisibilityScope.() -> Unit = { MigrationStatus.Success() }
}
