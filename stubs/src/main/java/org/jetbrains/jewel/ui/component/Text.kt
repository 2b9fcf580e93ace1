// Stands in for the Jewel UI library's Text (org.jetbrains.jewel.ui.component.Text): plain Compose text with the caller's colour and style.
package org.jetbrains.jewel.ui.component

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

@Composable
fun Text(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  maxLines: Int = Int.MAX_VALUE,
  style: TextStyle = LocalTextStyle.current,
) {
  androidx.compose.material.Text(text = text, modifier = modifier, color = color, maxLines = maxLines, style = style)
}
