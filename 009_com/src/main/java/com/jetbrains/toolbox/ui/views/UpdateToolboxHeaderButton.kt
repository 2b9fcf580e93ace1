/*
 * Shows a header link offering to update the app to selfUpdates.version, inside a wrapper tied to
 * the UpdateToolbox navigation target and a translated label.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.BoxWithHotkey
import org.jetbrains.crystal.LinkButton

@Composable
fun UpdateToolboxHeaderButton(
    topAppBarTextStyle: TextStyle,
    i18n: I18n,
    onClick: () -> Unit,
    selfUpdates: UpdateInfo
) {
    // Text inside this provider, including the link, takes the top bar's style, so LinkButton
    // needs no style of its own.
    CompositionLocalProvider(LocalTextStyle provides topAppBarTextStyle) {
        // The wrapper and the link get the same onClick, so both lead to one action.
        BoxWithHotkey(
            UpdateToolbox,
            i18n.tr("Update {{appName}}", "appName" to "Toolbox App"),
            onClick
        ) {
            LinkButton(
                i18n.tr(
                    "Update {{appName}} to {{version}}",
                    "appName" to "Toolbox App",
                    "version" to selfUpdates.version
                ), onClick
            )
        }
    }
}
