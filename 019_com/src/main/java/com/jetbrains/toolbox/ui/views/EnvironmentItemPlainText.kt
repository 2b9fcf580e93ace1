package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.components.BreakableStringProviderScope

/**
 * The plain text representation of the environment item.
 *
 * @param itemModifier to apply to the text
 */
class EnvironmentItemPlainText(
    private val itemModifier: Modifier
) : @Composable BreakableStringProviderScope.(
    it: String
) -> Unit {

    @Composable
    override fun invoke(
        breakableStringProvider: BreakableStringProviderScope,
        it: String
    ) {
        // Shows the string as given; unlike the tagged variant, it never splits or marks it up.
        Text(
            text = it,
            modifier = itemModifier
        )
    }
}
