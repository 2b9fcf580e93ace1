/*
 * Wraps tooltip content in one shared rounded, elevated surface, which the plain-text and hotkey
 * tooltips both fill. A `TooltipArea` overload takes just a string and shows it as a text tooltip.
 */
package compose.jewel

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.input.Hotkey

import org.jetbrains.crystal.geometry.unit

@Composable
fun RichTooltip(content: @Composable BoxScope.() -> Unit) {
  Surface(shape = RoundedCornerShape(2.dp), elevation = 0.5.unit) {
    Box(Modifier.padding(0.5.unit), contentAlignment = Alignment.TopStart, content = content)
  }
}

@Composable
fun TextTooltip(text: String) {
  RichTooltip {
    Text(text)
  }
}

@Composable
fun TooltipArea(tooltipText: String, content: @Composable () -> Unit) {
  // The first argument is a composable lambda rather than a String, so this call goes to the
  // foundation `TooltipArea` and does not call this overload again.
  TooltipArea({ TextTooltip(tooltipText) }, content = content)
}

@Composable
fun HotkeyTooltip(tooltip: String?, hotkey: Hotkey) {
  RichTooltip {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
      // With a null tooltip only the hotkey is shown, and the end padding that separates the two
      // texts is skipped.
      if (tooltip != null) {
        // `alignByBaseline` on both texts lines up their baselines, which takes the place of the
        // Row's top alignment for these children.
        Text(tooltip, Modifier.alignByBaseline().padding(end = 1.unit))
      }
      SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
    }
  }
}
