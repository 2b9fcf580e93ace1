/*
 * Renders a kitchen-sink panel for trying the macOS Local Network Access prompt. It shows a tagged
 * explanation whose link opens the system privacy settings, a button that runs
 * checkLocalNetworkAccess on the IO dispatcher, and a status line. The button's coroutine and the
 * on-screen text share one remembered string state, so anything the check stores there recomposes
 * the panel.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

internal object KitchenSinkLocalNetworkContent {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        val scope = rememberCoroutineScope()
        // Starts empty, which keeps the status Text hidden until a non-empty message is stored.
        val status = remember { mutableStateOf("") }
        val uriHandler = LocalUriHandler.current
        VerticalZebra(gap = 1.unit) {
            TaggedText(
                text = "Show Local Network Access popup on MacOS. " +
                        "After that the request is either permitted or rejected based on the user settings: " +
                        "[link]System\u00A0Preferences\u00A0/\u00A0Privacy[/link]\u00A0/\u00A0Local\u00A0Network. " +
                        "Shown only once, no known way to reset.",
                onTagClick = {
                    uriHandler.openUri("x-apple.systempreferences:com.apple.preference.security?Privacy")
                }
            )
            // Each click launches a new coroutine, so repeated clicks can run several checks at
            // once.
            Button(text = "Test Local Network Access", onClick = {
                scope.launch(Dispatchers.IO) {
                    // Receives the state holder itself rather than a string, so it can update the
                    // shown status.
                    checkLocalNetworkAccess(status)
                }
            })
            // An empty string means no result yet, so no blank Text is drawn.
            if (status.value.isNotEmpty())
                Text(text = status.value)
        }
    }

}
