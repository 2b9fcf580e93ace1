/*
 * Holds one composable lambda that draws the external-link icon with a translated content
 * description.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.offset
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ExternalLink as externalLink

internal object `ComposableSingletons$ServicesListKt` {
  /**
   * The caller's modifier is kept and only shifted 2 dp to the left, so any size or padding it
   * already carries still applies.
   */
  internal val `lambda-1`: @Composable (Modifier) -> Unit = { modifier ->
    Icon(
      Icon.externalLink,
      LocalI18n.current.tr("Opens in browser"),
      modifier = modifier.offset(x = (-2).dp)
    )
  }
}
