/*
 * Renders a row link that sends the navigator to the KitchenSink screen; the navigation lambda
 * runs only on click, never during composition.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Link

@Composable
fun RowScope.KitchenSinkLink(navigator: Navigator) {
    Link("Open Kitchen Sink", onClick = { navigator.navigate(Screen.KitchenSink) })
}
