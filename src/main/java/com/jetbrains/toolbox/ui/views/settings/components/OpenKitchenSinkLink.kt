/*
 * Shows a link labelled "Open Kitchen Sink" inside a row; each click asks the navigator held by
 * this object to go to the KitchenSink screen.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

import org.jetbrains.crystal.Link

internal class OpenKitchenSinkLink(
    private val navigator: Navigator
) {
    @Composable
    operator fun RowScope.invoke() {
        Link(
            text = "Open Kitchen Sink",
            onClick = { navigator.navigate(Screen.KitchenSink) }
        )
    }
}
