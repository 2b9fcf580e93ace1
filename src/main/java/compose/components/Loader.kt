/*
 * Shows a circular spinner sized from the text style, with an optional label after it. The string
 * overload only wraps a non-empty text in a Text and calls the slot overload.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit

// An empty text shows the spinner alone.
@Composable
fun Loader(
  text: String,
  color: Color = MaterialTheme.colors.primary,
  textStyle: TextStyle = MaterialTheme.typography.body2
) = Loader(color = color, textStyle = textStyle, content = text.takeIf(String::isNotEmpty )?.let { { Text(it) } })

/**
 * The row keeps at least 3 units of height and centres the spinner and the label vertically.
 */
@Composable
fun Loader(
  color: Color = MaterialTheme.colors.primary,
  textStyle: TextStyle = MaterialTheme.typography.body2,
  content: (@Composable () -> Unit)? = null
) = Row(
  Modifier.heightIn(3.unit),
  Arrangement.Start,
  Alignment.CenterVertically
) {
  // The spinner's diameter is the font size plus 2, read as dp: a 14 sp style gives a 16 dp
  // spinner.
  CircularProgressIndicator(Modifier.size(Dp(textStyle.fontSize.value + 2)), color, strokeWidth = .2.unit)
  if (content != null) {
    Spacer(Modifier.width(0.5.unit))
    // Content's Text picks up textStyle through LocalTextStyle, so callers need not pass the style
    // again.
    CompositionLocalProvider(LocalTextStyle provides textStyle, content)
  }
}
