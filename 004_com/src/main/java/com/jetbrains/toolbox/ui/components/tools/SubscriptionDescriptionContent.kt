/*
 * Shows a subscription's localized description as tagged text, putting an icon tag before each
 * occurrence of the phrase AI Assistant. The tag's key matches the only entry in the icons map.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState

import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit

internal class SubscriptionDescriptionContent(
    private val subscription: SubscriptionViewState,
    private val i18n: I18n,
) {
    @Composable
    operator fun invoke() {
        // The replace runs after localization, so it matches only where the translated text still
        // contains the literal phrase.
        TaggedText(
            modifier = Modifier.heightIn(min = 5.25.unit),
            text = localize(
                subscription.description,
                i18n
            ).replace("AI Assistant", "[icon]ai-assistant[/icon] AI Assistant"),
            icons = mapOf("ai-assistant" to aiAssistantIcon()),
        )
    }
}
