/*
 * Places the icon from "app-icon.svg" in a HorizontalZebra 1.5 units high, with 1 unit of padding,
 * centred vertically.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Private, so only code in this file can call it.
 */
@Composable
private fun AppLogoImage() {
    HorizontalZebra(
        height = 1.5.unit,
        modifier = Modifier.padding(1.unit),
        alignment = Alignment.CenterVertically,
    ) {
        AppIcon("app-icon.svg")
    }
}
