/*
 * Composable lambda that draws the external-link icon, with a localized "Opens in browser"
 * description, on the modifier the caller supplies.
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

/**
 * The caller's modifier is extended rather than replaced, and the 2 dp left offset is appended
 * after whatever it already holds.
 */
internal val servicesListExternalLinkIcon: @Composable (Modifier) -> Unit = { modifier ->
  val localizedStrings = LocalI18n.current
  Icon(
    Icon.externalLink,
    localizedStrings.tr("Opens in browser"),
    modifier = modifier
      .offset((-2).dp, 0.dp)
  )
}
