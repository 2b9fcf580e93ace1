/*
 * Draws the app logo from app-logo.svg at a fixed 110dp width, picking its look from the settings
 * collected from LocalSettingsManager. When the internal gateway flag is set, a copy tinted with
 * the current content color is overlaid by an untinted copy seen only through a 30dp clipped
 * window; otherwise a single untinted logo is shown.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalSettingsManager

/**
 * requiredWidth keeps the image at 110dp even when the parent offers less, such as the 30dp Row
 * below; a null colorFilter keeps the original colors.
 */
@Composable
private fun AppLogoImage(
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentDescription: String? = "Toolbox App",
    colorFilter: ColorFilter? = null
) = Image(
    painterResource("app-logo.svg"),
    contentDescription,
    modifier = modifier.requiredWidth(110.dp),
    alignment = alignment,
    colorFilter = colorFilter,
)

@Composable
private fun AppLogo() {
    val settingsManager = LocalSettingsManager.current
    // Collecting as state makes a change to the gateway flag recompose this and switch branches.
    val settings by settingsManager.settings.collectAsState()
    if (settings.internal.gateway) {
        // Tinted logo with a clipped, untinted copy drawn over its left part
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            AppLogoImage(colorFilter = ColorFilter.tint(LocalContentColor.current))
            // Without clipToBounds the overlay would paint past 30dp across the tinted logo.
            Row(
                modifier = Modifier.width(30.dp).clipToBounds(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // A null description stops screen readers from announcing the logo twice.
                AppLogoImage(
                    modifier = Modifier.padding(start = 55.dp),
                    alignment = Alignment.TopStart,
                    contentDescription = null
                )
            }
        }
    } else {
        AppLogoImage()
    }
}
