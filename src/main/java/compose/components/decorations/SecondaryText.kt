/*
 * Draws body text in the secondary text color read from SECONDARY_TEXT_COLOR.
 */
package compose.components.decorations

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR

@Composable
fun SecondaryText(
  text: String,
  modifier: Modifier = Modifier,
  style: TextStyle = MaterialTheme.typography.body2,
  textAlign: TextAlign? = null
) {
  // The explicit color argument wins over any color set in style, so passing a style cannot
  // recolor this text.
  Text(
    text = text,
    modifier = modifier,
    color = SECONDARY_TEXT_COLOR.current,
    textAlign = textAlign,
    style = style
  )
}
