/*
 * Shows a three-option radio group whose selection lives in remembered Compose state. onChange
 * writes each pick back to that state, so the next recomposition highlights the chosen item.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem

internal object KitchenSinkLambda50 {
    @Composable
    fun RowScope.Content() {
        // Only the third item sets enabled = false, so it shows disabled beside the two active
        // options.
        val radioItems = listOf(
            RadioItem(
                value = "1",
                startComposable = KitchenSinkComposables.lambda38,
                endComposable = KitchenSinkComposables.lambda39,
            ),
            RadioItem(
                value = "2",
                startComposable = KitchenSinkComposables.lambda40,
                endComposable = KitchenSinkComposables.lambda41,
            ),
            RadioItem(
                value = "3",
                enabled = false,
                startComposable = KitchenSinkComposables.lambda42,
                endComposable = KitchenSinkComposables.lambda43,
            ),
        )

        // Starts on "1", the first item's value. remember keeps the choice across recompositions,
        // and String? matches what selected is given.
        var current: String? by remember { mutableStateOf(radioItems.first().value) }

        RadioButtonGroup(
            items = radioItems,
            selected = current,
            onChange = { value ->
                current = value
            },
        )
    }
}
