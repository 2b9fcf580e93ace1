/*
 * Holds two composable lambdas for the advanced settings section as object fields, so every caller
 * reuses one instance: a yellow warning icon and a red error message.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette

internal object `ComposableSingletons$AdvancedSectionKt` {
    /**
     * The content description is null, and the caller's modifier alone decides size and placement.
     */
    internal val `lambda$1925130183`: @Composable (Modifier) -> Unit = { modifier ->
        Icon(GenericImageKeys.Warning, null, modifier = modifier, tint = CrystalPalette.Statuses.yellow.current)
    }
    /**
     * The AnimatedVisibilityScope receiver means this can only run inside an AnimatedVisibility
     * content block.
     */
    internal val `lambda$_99443216`:
            @Composable
            AnimatedVisibilityScope.
            (String) -> Unit = { error ->
        withDangerousSettingLayout {
            Text(
                error,
                Modifier.padding(top = 0.5.unit),
                CrystalPalette.Statuses.redText.current,
                style = MaterialTheme.typography.body2
            )
        }
    }
}
