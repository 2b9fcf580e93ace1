/*
 * Draws a section header row with an arrow slot, a title and optional trailing content. The string
 * overload wraps its title in a Text and hands it to the slot overload, which does all the layout.
 * Clicking, the hand cursor and the arrow appear only when clickable is true, and expanded only
 * sets the arrow's angle.
 */
package compose.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.PointerIcon.Companion as PointerIconDefaults
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle

import org.jetbrains.crystal.animations.FadeInOut
import compose.jewel.cursor

import org.jetbrains.crystal.geometry.unit
import jewel.icons.icon.Expand as expand

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING

@Composable
fun ColumnHeader(
  title: String,
  modifier: Modifier = Modifier,
  titleStyle: TextStyle = MaterialTheme.typography.subtitle2,
  clickable: Boolean = false,
  expanded: Boolean = true,
  paddingValues: PaddingValues = PaddingValues(0.unit, 1.unit),
  onClick: () -> Unit = {},
  customContent: (@Composable () -> Unit)? = null
) {
  // Passes every setting through unchanged; only the title string becomes a composable.
  ColumnHeader(
    modifier,
    titleStyle,
    clickable,
    expanded,
    paddingValues,
    onClick,
    customContent
  ) {
    Text(text = title, style = titleStyle)
  }
}

/**
 * The clickable modifier comes before padding, so the padded area also takes clicks.
 */
@Composable
fun ColumnHeader(
  modifier: Modifier = Modifier,
  titleStyle: TextStyle = MaterialTheme.typography.subtitle2,
  clickable: Boolean = false,
  expanded: Boolean = true,
  paddingValues: PaddingValues = PaddingValues(0.unit, 1.unit),
  onClick: () -> Unit = {},
  customContent: (@Composable () -> Unit)? = null,
  titleContent: @Composable () -> Unit
) {
  Row(
      modifier = modifier
        .clickable(enabled = clickable, role = Role.Button, onClick = onClick)
        .padding(paddingValues)
        .cursor(PointerIconDefaults.Hand, clickable),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
  ) {
    // This slot keeps its fixed width even when no arrow is drawn, so the titles of clickable and
    // plain headers start at the same offset.
    Row(
      Modifier.width(APP_HORIZONTAL_PADDING),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.Top
    ) {
      if (clickable) {
        ExpandCollapseIcon(expanded)
      }
    }
    // Weight 1 gives the title all the width left over, which pushes the custom content to the far
    // end of the row.
    Row(
      modifier = Modifier.weight(1f),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // Text inside titleContent that sets no style of its own inherits titleStyle from here.
      CompositionLocalProvider(LocalTextStyle provides titleStyle) {
        titleContent()
      }
    }
    // Switching customContent between null and a composable fades the trailing row in or out
    // rather than popping it.
    FadeInOut(customContent != null) {
      Row(
        modifier = Modifier.padding(end = APP_HORIZONTAL_PADDING),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        customContent?.invoke()
      }
    }
  }
}

/**
 * Draws the arrow at 1.5 units; its default description is taken from strings at index 6 when
 * expanded and index 4 otherwise.
 */
@Composable
private fun ExpandCollapseIcon(expanded: Boolean, modifier: Modifier = Modifier, contentDescription: String = strings[if (expanded) 6 else 4]) {
  // The icon is turned by 90 degrees while expanded, animated on every change.
  val angle = remember { Animatable(if (expanded) 90f else 0f) }
  // Restarts on each change of expanded; on first composition the target equals the start value,
  // so nothing moves.
  LaunchedEffect(expanded) {
    angle.animateTo(if (expanded) 90f else 0f)
  }
  Icon(jewel.icons.Icon.expand, contentDescription, modifier.rotate(angle.value).size(1.5.unit))
}

private val strings = arrayOf<String>().joinToString(separator = "").split("<:decodeStrings:>")
