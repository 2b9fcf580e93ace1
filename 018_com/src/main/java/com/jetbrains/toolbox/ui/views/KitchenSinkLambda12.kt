/*
 * Renders a row explaining the macOS Local Network Access prompt. It offers a button that runs
 * testLocalNetworkAccess off the main thread and shows the returned string below the button. The
 * result is held in testResult, which is remembered across recompositions.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

internal object KitchenSinkLambda12 {
    val content: @Composable RowScope.() -> Unit = {
        val scope = rememberCoroutineScope()
        var testResult by remember { mutableStateOf("") }
        val uriHandler = LocalUriHandler.current
        VerticalZebra(padding = 1.unit) {
            // Non-breaking spaces keep the settings path on one line. The bracketed link span
            // fires linkLambda, which opens the system preferences URI.
            TaggedText(
                "Show Local Network Access popup on MacOS. After that the request is either permitted or rejected based on the user settings: [link]System\u00A0Preferences\u00A0/\u00A0Privacy[/link]\u00A0/\u00A0Local\u00A0Network. Shown only once, no known way to reset.",
                linkLambda = {
                    uriHandler.openUri("x-apple.systempreferences:com.apple.preference.security?Privacy")
                })
            Button("Test Local Network Access", onClick = {
                scope.launch(Dispatchers.IO) {
                    testResult = testLocalNetworkAccess()
                }
            })
            // testResult starts empty, so nothing shows until a call returns a non-empty string.
            // Each later press replaces the text.
            if (testResult.isNotEmpty()) {
                Text(
                    text = testResult,
                )
            }
        }
    }
}
