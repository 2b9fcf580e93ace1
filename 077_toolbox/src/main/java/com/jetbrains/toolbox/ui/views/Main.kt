/*
 * Draws the application logo from the "app-logo.svg" resource, fixed at 110dp wide. AppLogo reads
 * the current settings through the settings composition local and picks a layout from the internal
 * gateway flag: either one plain logo, or a fully tinted logo with a narrow, untinted, clipped
 * copy stacked over it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.LocalSettingsManager

@Composable
private fun AppLogoImage(
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentDescription: String? = "Toolbox App",
    colorFilter: ColorFilter? = null,
) {
    val logoImage = painterResource("app-logo.svg")

    // requiredWidth forces exactly 110dp even when the parent offers less, so both stacked copies
    // keep the same size.
    Image(logoImage, contentDescription, modifier = modifier.requiredWidth(110.dp), alignment = alignment, colorFilter = colorFilter)
}

@Composable
private fun AppLogo() {
    val settingsManager: SettingsManager = LocalSettingsManager.current
    // collectAsState makes the logo recompose whenever the settings flow emits, so toggling
    // gateway switches layouts live.
    val settings by settingsManager.settings.collectAsState()

    if (settings.internal.gateway) {
        // Tinted logo with an untinted slice of it drawn on top
        Box {
            // Tinted with the ambient content color, so it follows the surrounding theme.
            AppLogoImage(colorFilter = ColorFilter.tint(LocalContentColor.current))
            // Clipping to 30dp keeps only a narrow strip of the overlay copy visible.
            Row(Modifier.width(30.dp).clipToBounds(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The 55dp start padding offsets this copy inside the clipped row. A null
                // contentDescription means screen readers announce the logo only once.
                AppLogoImage(Modifier.padding(start = 55.dp), alignment = Alignment.TopStart, contentDescription = null)
            }
        }
    } else {
        AppLogoImage()
    }
}
