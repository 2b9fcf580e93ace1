/*
 * Renders an environment item as tagged markup made of its name, its divider and its details, with
 * the details wrapped in a pre tag.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.BreakableStringProviderScope

import org.jetbrains.crystal.TaggedText

/**
 * The tagged text representation of the environment item.
 *
 * @param itemModifier to apply to the text.
 */
class EnvironmentItemTaggedText(
    private val itemModifier: Modifier
) : @Composable BreakableStringProviderScope.(
    it: String
) -> Unit {

    @Composable
    override fun invoke(
        breakableStringProvider: BreakableStringProviderScope,
        it: String
    ) {
        val (name, divider, details) = breakableStringProvider.breakableStrings
        // Brackets in the name are escaped so they are not read as tags, while the divider and
        // details are inserted as they are.
        val sanitizedName = name.replace("[", "\\[").replace("]", "\\]")
        TaggedText("${sanitizedName}${divider}[pre]${details}[/pre]", itemModifier)
    }
}
