/*
 * Renders a row link for testing What's new; each click tells the navigator to go to the
 * TestWhatsNew screen.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.Link

@Composable
fun RowScope.WhatsNewLink(navigator: Navigator) {
    Link("Test What's new…", onClick = { navigator.navigate(Screen.TestWhatsNew) })
}
