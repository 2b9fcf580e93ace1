/*
 * Lays out a 220dp-wide, top-aligned sidebar column of small text items, split by one separator.
 * Only the Customize item reacts to clicks, opening the settings screen through the navigator.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.ui.components.layout.SmallItem
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator as ViewDelimiter
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen

@Composable
fun WideModeSidebar() {
    Column(modifier = Modifier.width(220.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top) {

        // The navigator is read once here so the Customize click lambda can capture it.
        val navigator = LocalNavigator.current

        Spacer(Modifier.height(8.dp))

        // These items pass no onClick, so SmallItem receives null for them.
        SidebarItem("Recents")
        SidebarItem("Notifications")

        SidebarSeparator()

        // Each click navigates to a new Screen.Settings instance.
        SidebarItem(text = "Customize", onClick = {
            navigator.navigate(Screen.Settings())
        })

        SidebarItem(text = "Learn")
    }
}

@Composable
private fun SidebarItem(text: String, icon: DataUrl? = null, onClick: (() -> Unit)? = null) {
    // The icon slot is only provided when an icon is given; it receives the slot size.
    SmallItem({ Text(text) }, onClick = onClick, startCompose = if (icon != null) {
        {
            // The image gets no content description.
            ImageFromDataUrl(icon, modifier = Modifier.size(it), contentDescription = null)
        }
    } else null)
}

@Composable
private fun SidebarSeparator() {
    // ViewDelimiter is the imported alias for ViewSeparator.
    ViewDelimiter()
}
