/*
 * Keeps three composable lambdas as fields of one object, so each lambda is created once and
 * reused wherever it is referenced. Two of them draw background components, and the third draws an
 * external-link icon.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.views.tools.available.components.AppBackground
import com.jetbrains.toolbox.ui.views.tools.available.components.DulBackground

import org.jetbrains.crystal.Icon

// Composable lambdas shared by the subscription views.
object `ComposableSingletons$SubscriptionKt` {
    internal val `lambda$874049909`: @Composable () -> Unit = {
        AppBackground()
    }

    internal val `lambda$1351997484`: @Composable () -> Unit = {
        DulBackground()
    }

    /**
     * The icon is 2 units square, and its tint follows the surrounding LocalContentColor so it
     * matches the text around it.
     */
    internal val `lambda$1062409252`: @Composable () -> Unit = {
        Icon(
            GenericImageKeys.ExternalLink,
            modifier = Modifier.size(2.unit),
            tint = LocalContentColor.current
        )
    }
}
