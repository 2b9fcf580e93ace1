package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TabRowDefaults
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import compose.components.decorations.hoverIndication
import compose.components.decorations.hoverable
import org.jetbrains.crystal.decorations.keyboardActions
import compose.jewel.cursor

import org.jetbrains.crystal.MENU_HOVER_BACKGROUND
import org.jetbrains.crystal.geometry.unit

// Encoded string table, decoded chunk by chunk when the file is loaded
private val strings: Array<String?> = run {
    val result = arrayOfNulls<String>(19)
    var count = 0
    var source = ""
    var length = source.length
    var chunkLength = 28
    var position = -1
    outer@ while (true) {
        var key = 3
        position++
        var chunk = source.substring(position, position + chunkLength)
        var secondPass = false
        while (true) {
            result[count++] = decodeString(key, prepareChars(chunk))
            position += chunkLength
            if (secondPass) {
                if (position < length) {
                    chunkLength = source[position].code
                } else {
                    break@outer
                }
            } else {
                if (position < length) {
                    chunkLength = source[position].code
                    continue@outer
                }
                source = ""
                length = source.length
                chunkLength = 6
                position = -1
            }
            key = 42
            position++
            chunk = source.substring(position, position + chunkLength)
            secondPass = true
        }
    }
    result
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 65
            1 -> 66
            2 -> 55
            3 -> 70
            4 -> 40
            5 -> 76
            else -> 45
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private fun prepareChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2d).toChar()
    }
    return chars
}

/**
 * Creates a [DropdownItem] that shows [text] as its content.
 */
public fun <T> DropdownItem(
  text: String,
  value: T,
  enabled: Boolean = true,
  readOnly: Boolean = false
): DropdownItem<T> = DropdownItem(value, enabled, readOnly) {
  Text(text)
}

/**
 * @param items items to display
 * @param onItemClick callback when you click on item. Accepts data, provided by [DropdownItem]
 * @param onClose callback for closing event. And will call when Escape pressed
 * @param onOpen callback for opening event
 * @param modifier modifier for base element
 * @param enabled if [Dropdown] will be enabled
 * @param expandedState observed state for hold is dropdown are open or not
 * @param anchorIndication indication for anchor responding to clicks. If null - no indication for clicking will be showed
 * @param hoverIndication default [Dropdown] has indication while hovering on whole anchor element.
 * Set this param to false to disable this behavior
 * @param anchor composable that will be shown always.
 *
 * Example:
 *
 *    Dropdown(
 *      modifier = Modifier.align(Alignment.TopCenter),
 *      items = listOf(
 *        DropdownItem(text = "item1", value = "data1"),
 *        DropdownItem.delimiter,
 *        DropdownItem(text = "item2", value = "data2", enabled = false),
 *        DropdownItem(text = "item3", value = "data3", readOnly = true)
 *      ),
 *      onItemClick = { println("click on ${it}") }
 *    ) {
 *      Text(
 *        text = "Test",
 *        modifier = Modifier
 *          .padding(horizontal = 16.dp, vertical = 8.dp)
 *      )
 *    }
 */
@Composable
public fun <T> Dropdown(
  items: List<DropdownItem<T>>,
  onItemClick: (T) -> Unit,
  onClose: () -> Unit = {},
  onOpen: () -> Unit = {},
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
  anchorIndication: Indication? = ripple(bounded = false),
  hoverIndication: Boolean = true,
  anchor: @Composable () -> Unit
) {
  val interactionSource = remember { MutableInteractionSource() }
  Box(modifier = modifier, contentAlignment = Alignment.Center) {
    val onClickAction = remember(expandedState, onOpen, onClose) {
      {
        expandedState.value = !expandedState.value

        if (expandedState.value) onOpen() else onClose()
      }
    }

    val onCloseDropDown = remember(expandedState, onClose) {
      {
        expandedState.value = false
        onClose()
      }
    }

    val onKeyPress = remember(expandedState, onClose) {
      {
        expandedState.value = false
        onClose()
      }
    }

    val hoverIndicationModifier = if (hoverIndication) {
      Modifier.hoverIndication(interactionSource, enabled = enabled)
    } else {
      Modifier
    }

    Row(
      modifier = Modifier
        .then(hoverIndicationModifier)
        .clickable(
          interactionSource = interactionSource,
          indication = anchorIndication,
          enabled = enabled,
          role = Role.Button,
          onClick = onClickAction
        )
        .cursor(PointerIcon.Hand, enabled = enabled)
        .testTag(strings[12]!!),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      val alpha = if (enabled) ContentAlpha.high else ContentAlpha.disabled
      CompositionLocalProvider(
        LocalContentAlpha provides alpha,
        content = anchor
      )
    }

    DropdownMenu(
      expanded = expandedState.value,
      onDismissRequest = onCloseDropDown,
      modifier = Modifier
        .keyboardActions(onEscape = onKeyPress),
      offset = DpOffset(0.dp, 1.unit)
    ) {
      items.forEach { item ->
        if (item === DropdownItem.Delimiter) {
          TabRowDefaults.Divider(
            modifier = Modifier
              .padding(vertical = 1.unit, horizontal = 0.dp)
          )
        } else {
          val itemEnabled = !item.readOnly && item.enabled
          Row(
            modifier = Modifier
              .hoverable(hoverColor = MENU_HOVER_BACKGROUND.current, enabled = itemEnabled)
              .cursor(PointerIcon.Hand, enabled = itemEnabled)
              .clickable(enabled = itemEnabled) {
                expandedState.value = false
                onItemClick(item.value)
              }
              .fillMaxWidth()
              .sizeIn(minWidth = 160.dp, minHeight = 4.unit, maxWidth = 280.dp)
              .padding(PaddingValues(2.unit, 1.unit)),
            verticalAlignment = Alignment.CenterVertically
          ) {
            val alpha = when {
              item.readOnly -> ContentAlpha.medium
              item.enabled -> ContentAlpha.high
              else -> ContentAlpha.disabled
            }
            CompositionLocalProvider(
              LocalContentAlpha provides alpha,
              LocalTextStyle provides MaterialTheme.typography.body1,
              content = { item.content(this@Row) }
            )
          }
        }
      }
    }
  }
}
