package org.jetbrains.crystal

import androidx.compose.material.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit

/** How a [TextField] is drawn. */
enum class TextFieldStyle { Outlined }

/**
 * A text field drawn in [style], its outline [shape] made for the kit's 0.5-unit corner radius.
 */
@Composable
fun TextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    style: TextFieldStyle,
    shape: (Dp) -> Shape,
    placeholder: @Composable () -> Unit,
) = when (style) {
    TextFieldStyle.Outlined -> OutlinedTextField(value, onValueChange, modifier, placeholder = placeholder, shape = shape(0.5.unit))
}
