/*
 * Draws the app logo from the "app-logo.svg" resource at a fixed 110 dp width. AppLogo reads
 * LocalGatewayIntegration to choose between one plain image and a two-layer version, and
 * AppLogoImage does the drawing for both.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.LocalGatewayIntegration

@Composable
private fun AppLogoImage(
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentDescription: String? = "Toolbox App",
    colorFilter: ColorFilter? = null
) {
    // requiredWidth keeps the image at 110 dp even if the parent allows less, so the stacked
    // copies are drawn at the same size.
    Image(
        painter = painterResource("app-logo.svg"),
        contentDescription = contentDescription,
        modifier = modifier.requiredWidth(110.dp),
        alignment = alignment,
        colorFilter = colorFilter,
    )
}

// With the gateway integration, the logo is tinted with the content color and a clipped,
// untinted copy is drawn on top of it.
@Composable
private fun AppLogo() {
    if (LocalGatewayIntegration.current) {
        Box {
            AppLogoImage(
                colorFilter = ColorFilter.tint(LocalContentColor.current)
            )
            // The 30 dp width with clipToBounds keeps the untinted copy from being drawn outside
            // this 30 dp strip.
            Row(
                modifier = Modifier.width(30.dp).clipToBounds(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The start padding shifts this copy within the clipped strip. Its null
                // description means accessibility announces the logo only once.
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
