package org.jetbrains.crystal

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit

/** How a [TextField] is drawn: Material's filled text field or its outlined one. */
enum class TextFieldStyle { Filled, Outlined }

/** The corner radius a [TextField] hands its [shape] function (Material's small shape: 4 dp). */
private val TextFieldCornerRadius = 0.5.unit

/**
 * Material's text field in the given [style]; [shape] makes the field's outline from the kit's corner radius.
 */
@Composable
fun TextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    style: TextFieldStyle = TextFieldStyle.Filled,
    shape: (Dp) -> Shape = { RoundedCornerShape(it) },
    placeholder: (@Composable () -> Unit)? = null,
) = when (style) {
    TextFieldStyle.Filled -> androidx.compose.material.TextField(
        value, onValueChange, modifier, placeholder = placeholder, shape = shape(TextFieldCornerRadius)
    )
    TextFieldStyle.Outlined -> OutlinedTextField(
        value, onValueChange, modifier, placeholder = placeholder, shape = shape(TextFieldCornerRadius)
    )
}
