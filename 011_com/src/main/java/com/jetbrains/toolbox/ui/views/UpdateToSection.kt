/*
 * Shows the translated quality name as plain text, or, when avoidBetterQualities is set, as text
 * with context help saying updates stay on this channel.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.TextWithContextHelp

@Composable
fun QualityLabel(translatedText: String, avoidBetterQualities: Boolean) {
    val i18n = LocalI18n.current

    if (avoidBetterQualities) {
        // The one translated description serves as both the help text string and the popup
        // content.
        val description = i18n.tr("Updates only to this channel")
        TextWithContextHelp(
            content = translatedText,
            contextHelpText = description,
            contextHelpContent = { Text(description) },
        )
    } else {
        Text(translatedText)
    }
}
