/*
 * Holds one shared composable lambda that draws the external-link icon with a translated "Opens in
 * browser" description, applied to the modifier the caller passes in.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.offset
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon

object `ComposableSingletons$ServicesListKt` {
    internal val `lambda$-2058118063`: @Composable (Modifier) -> Unit = { modifier ->
        Icon(GenericImageKeys.externalLink, LocalI18n.current.tr("Opens in browser"), modifier = modifier.offset(x = (-2).dp), tint = LocalContentColor.current)
    }
}
