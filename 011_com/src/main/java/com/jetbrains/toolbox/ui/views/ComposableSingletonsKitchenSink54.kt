/*
 * Holds one composable that draws the Gateway settings icon, with the content description Menu and
 * fixed alpha and size values.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.settings
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

internal object ComposableSingletonsKitchenSink54 {
    val content: @Composable () -> Unit = {
        Icon(icon = Gateway.settings, alpha = 3.unit, size = 2.unit, contentDescription = "Menu")
    }
}
