/*
 * Demo section that shows a link button marked as external, whose click handler does nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.LinkButton

/**
 * Section for demo purposes.
 */
@Composable
fun RowScope.KitchenSinkLinkButtonContent() {
  LinkButton(
    text = "Link button external",
    external = true,
    onClick = {},
  )
}
