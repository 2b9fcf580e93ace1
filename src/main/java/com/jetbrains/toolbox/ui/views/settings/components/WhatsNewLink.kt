/*
 * Renders a link in a row that moves the given navigator to the TestWhatsNew screen when clicked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Link

@Composable
fun RowScope.WhatsNewLink(navigator: Navigator) {
    // Keyed on navigator, so Link sees the same onClick across recompositions until the navigator
    // changes.
    val onClick = remember(navigator) { { navigator.navigate(Screen.TestWhatsNew) } }
    Link("Test What's new…", onClick = onClick)
}
