/*
 * Shows a link labelled "Test What's new…" inside a row; each click asks the navigator held by
 * this object to go to the TestWhatsNew screen.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

import org.jetbrains.crystal.Link

internal class TestWhatsNewLink(
    private val navigator: Navigator
) {
    @Composable
    operator fun RowScope.invoke() {
        Link(
            text = "Test What's new…",
            onClick = { navigator.navigate(Screen.TestWhatsNew) }
        )
    }
}
