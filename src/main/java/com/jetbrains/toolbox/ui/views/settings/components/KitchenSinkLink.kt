/*
 * Renders a link in a row that moves the given navigator to the KitchenSink screen when clicked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Link

@Composable
fun RowScope.KitchenSinkLink(navigator: Navigator) {
    // The outer braces are remember's computation and the inner ones the click lambda, so one
    // lambda is kept per navigator.
    val onClick = remember(navigator) { { navigator.navigate(Screen.KitchenSink) } }
    Link("Open Kitchen Sink", onClick = onClick)
}
