/*
 * Renders an expandable session-expired warning that starts a fresh login when the user acts on
 * it. A remembered flag controls whether the warning is expanded, and both login paths collapse it
 * before launching logIn in the jba coroutine scope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import kotlinx.coroutines.launch
import org.jetbrains.crystal.TaggedText

// Warning shown when the JetBrains Account session has expired; clicking it starts a new login.
@Composable
private fun JbaAuthenticationWarning(iconTint: Color = WARNING_TEXT_COLOR.current) {
    val jba = LocalAccountManager.current.jba
    val i18n = LocalI18n.current
    val osIntegrationManager = LocalOsIntegration.current
    // Starts collapsed, and remember keeps the flag across recompositions.
    var expandedState by remember { mutableStateOf(false) }
    AuthenticationWarning(
        expandedState,
        { expandedState = true },
        { expandedState = false },
        iconTint,
        i18n.tr("Authentication warning: your session has expired. Please click to log in again."),
        {
            // Collapses first, so the expanded view closes at once instead of waiting for the
            // suspending login.
            expandedState = false
            jba.launch {
                jba.logIn(osIntegrationManager)
            }
        },
    ) {
        // The [url] tag makes only "log in" clickable, and it repeats the same collapse-then-login
        // sequence.
        TaggedText(
            i18n.tr("Your session has expired.\nPlease [url]log in[/url] again."),
            onClick = {
                expandedState = false
                jba.launch {
                    jba.logIn(osIntegrationManager)
                }
            },
        )
    }
}
