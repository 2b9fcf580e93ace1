/*
 * Supplies the clear button as an object that itself implements the composable function type, so
 * an instance can fill any `@Composable () -> Unit` slot. The caller keeps the field state and
 * receives the emptied value through the callback.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.geometry.unit

// Clear button of the search field: a rotated "Add" icon that empties the query.
internal class SearchClearIcon(
    private val placeholderColor: Color,
    private val onValueChange: (TextFieldValue) -> Unit
) : @Composable () -> Unit {
    /**
     * Compose runs this body wherever the instance is invoked as slot content.
     */
    @Composable
    override fun invoke() {
        // A fresh `TextFieldValue("")` clears the text and also puts the cursor back at position
        // 0.
        IconButton(
            GenericImageKeys.Add,
            contentDescription = "Clear",
            tintColor = placeholderColor,
            iconModifier = Modifier.rotate(45f),
            paddings = 1.75.unit,
            size = 2.unit,
        ) { onValueChange(TextFieldValue("")) }
    }
}
