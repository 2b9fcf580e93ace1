/*
 * Shows a text input with a dropdown of autocompletion entries whose width follows the input's
 * measured width. Entries are kept if they are menu items or start with the typed text
 * (case-insensitive), and a group header is inserted wherever the grouping changes. Arrow keys
 * step through a second list that holds the positions of the selectable entries only. Enter or a
 * click closes the list first and runs the entry's callback shortly after. The `dismissing` flag
 * stops a pointer release from reopening the list while it is being dismissed.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalElevationOverlay
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.PopupProperties

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.GATEWAY_HOVER_BACKGROUND
import com.jetbrains.toolbox.ui.GATEWAY_SECONDARY_TEXT_COLOR
import com.jetbrains.toolbox.platform.images.assets.vector.add
import com.jetbrains.toolbox.platform.images.assets.vector.chevronDown

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.DropdownElevationOverlay
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.decorations.ItemIndication
import org.jetbrains.crystal.theme.LocalMenuStyle
import org.jetbrains.crystal.geometry.unit

import kotlin.time.Duration.Companion.milliseconds

/**
 * Used both as the size of the slot that holds the delete button and as the button's own size, so
 * the slot and the button line up exactly.
 */
private val DeleteButtonSize = 3.unit

private val DeleteButtonIndication = ItemIndication(
  GATEWAY_HOVER_BACKGROUND,
  0.5.unit
)

/**
 * The start padding is wider than the other three sides.
 */
internal val AutocompletionItemPaddingValues = PaddingValues(start = 1.5.unit, top = 0.5.unit,
                                                             end = 0.5.unit, bottom = 0.5.unit)

@Composable
fun InputWithAutocompletion(
  value: TextFieldValue,
  items: List<AutocompletionItem>,
  modifier: Modifier = Modifier,
  label: String? = null,
  onInput: (TextFieldValue) -> Unit,
) {
  val density = LocalDensity.current
  val i18n = LocalI18n.current
  // Width of the input, measured on each layout pass and passed to the dropdown so the menu is
  // exactly as wide as the field.
  var inputWidthDp by remember {
    mutableStateOf(0.unit)
  }

  var expanded by remember {
    mutableStateOf(false)
  }

  // Set by closeAutocompletionList and read by the pointer-release handler; it is held in
  // resettable state with a 300 ms duration.
  var dismissing by rememberResettableState(false, 300.milliseconds)

  // Rebuilt only when the typed text or the items change. Example: typing "ho" against "Host",
  // "home" and "laptop" keeps "Host" and "home"; menu items are kept whatever is typed.
  val currentItems = remember(value.text, items) {
    val filteredItems = items.filter {
      it is AutocompletionMenuItem || it.text.startsWith(value.text, ignoreCase = true)
    }
    val flatItems = mutableListOf<AutocompletionItem>()
    var currentDelimiter: AutocompletionDelimiter? = null
    // A header is added only when a non-null grouping differs from the last header added. Items
    // with no grouping do not reset it, so the sequence A, none, A produces a single A header.
    filteredItems.forEach { item ->
      val delimiter = item.grouping
      if (delimiter != null && delimiter != currentDelimiter) {
        currentDelimiter = delimiter
        flatItems.add(delimiter)
      }
      flatItems.add(item)
    }
    // When nothing matches, the list holds one header and no selectable entry, so the selection
    // below becomes -1.
    if (flatItems.isEmpty()) {
      flatItems.add(AutocompletionDelimiter("no matching entries", i18n.tr("No matching entries")))
    }
    flatItems.toList()
  }
  // Positions in currentItems of the entries that can be selected; headers are skipped. Example:
  // [headerA, v1, v2, headerB, v3] gives [1, 2, 4].
  val currentSelectableItemIndices = remember(value.text, items) {
    currentItems
      .mapIndexed { index, item ->
        (item is AutocompletionValue || item is AutocompletionMenuItem) to index
      }.filter { it.first }
      .map { it.second }
  }
  // Index into currentSelectableItemIndices. Because `expanded` is also a key, every reopen or
  // text change resets it to the first selectable entry.
  var selectedIndexIndex by remember(value.text, items, expanded) {
    mutableStateOf(if (currentSelectableItemIndices.isEmpty()) -1 else 0)
  }

  // Position in currentItems of the highlighted entry. The arrow-key handlers always update it
  // together with selectedIndexIndex so the two stay consistent.
  var selectedItemIndex by remember(value.text, items, expanded) {
    mutableStateOf(if (selectedIndexIndex == -1) -1 else currentSelectableItemIndices[selectedIndexIndex])
  }

  val coroutineScope = rememberCoroutineScope()

  // dismissRequest is true only when the dropdown itself asks to close. Closing by Enter, Escape
  // or a click passes false.
  fun closeAutocompletionList(dismissRequest: Boolean, onAnimationEnd: (() -> Unit)? = null) {
    dismissing = dismissRequest
    expanded = false
    if (onAnimationEnd != null) {
      // let the list finish closing before running the callback
      coroutineScope.launch {
        delay(75)
        onAnimationEnd()
      }
    }
  }

  Input(
    value = value,
    modifier = modifier
      .onFocusChanged {
        // Gaining focus opens the list and losing focus closes it.
        expanded = it.isFocused
      }
      .onGloballyPositioned {
        inputWidthDp = with(density) {
          it.size.width.toDp()
        }
      }
      .onPreviewKeyEvent {
        // Only plain key-down events are handled. Returning true consumes the key so the input
        // never receives it.
        if (expanded && it.isKeyDownEvent()) {
          when (it.key) {
            Key.Enter -> {
              // Enter is consumed even when nothing is selected or the entry has no onClick. In
              // those cases the list stays open.
              if (selectedItemIndex in currentItems.indices) {
                currentItems[selectedItemIndex].onClick?.let { callback ->
                  closeAutocompletionList(false, callback)
                }
              }
              true
            }
            Key.Escape -> {
              closeAutocompletionList(false)
              true
            }
            Key.DirectionDown -> {
              if (currentSelectableItemIndices.isNotEmpty()) {
                // Wraps past the end. With 3 selectable entries, moving down from index 2 goes to
                // index 0.
                selectedIndexIndex = (selectedIndexIndex + 1) % currentSelectableItemIndices.size
                selectedItemIndex = currentSelectableItemIndices[selectedIndexIndex]
              }
              true
            }
            Key.DirectionUp -> {
              if (currentSelectableItemIndices.isNotEmpty()) {
                // Adding size - 1 instead of subtracting 1 keeps the result non-negative. With
                // size 3, moving up from 0 gives (0 + 2) % 3 = 2.
                selectedIndexIndex = (selectedIndexIndex + currentSelectableItemIndices.size - 1) % currentSelectableItemIndices.size
                selectedItemIndex = currentSelectableItemIndices[selectedIndexIndex]
              }
              true
            }
            else -> false
          }
        }
        else if (!expanded && it.isKeyDownEvent()) {
          // start showing item list on key down button
          when (it.key) {
            // Down only opens the list here. The selection starts at the first entry because of
            // the reset keyed on `expanded`.
            Key.DirectionDown -> {
              expanded = true
              true
            }
            else -> false
          }
        }
        else {
          // Key-up events and keys pressed with a modifier pass through to the input.
          false
        }
      }
      .onPointerEvent(PointerEventType.Release) { pointerEvent ->
        // don't reopen the list while it is being dismissed
        if (!expanded && !dismissing && pointerEvent.button == PointerButton.Primary) {
          // Focus does not change after Escape or a selection, so a primary click on the
          // still-focused field is what reopens the list.
          expanded = true
        }
      },
    onValueChange = {
      if (it.text != value.text) {
        // Only a change of text reopens the list; moving the cursor or changing the selection does
        // not. onInput runs in every case.
        expanded = true
      }
      onInput(it)
    },
    label = label,
    trailingIcon = {
      Anchor(expanded)
    }
  )
  // Rendered next to the Input rather than inside it; the dropdown popup handles its own
  // placement.
  AutocompletionList(
    currentItems,
    selectedItemIndex,
    expanded,
    inputWidthDp,
    onDismissRequest = { closeAutocompletionList(dismissRequest = true) },
    onItemClick = { callback ->
      closeAutocompletionList(dismissRequest = false, onAnimationEnd = callback)
    }
  )
}

/**
 * Wraps AutocompletionListContent in a dropdown that uses the menu style's colours and corner
 * radius. The popup is not focusable, so keys keep going to the input's preview handler. The
 * window size is passed on to the content.
 */
@Composable
private fun AutocompletionList(
  items: List<AutocompletionItem>,
  selectedItemIndex: Int,
  expanded: Boolean,
  inputWidth: Dp,
  onDismissRequest: () -> Unit,
  onItemClick: (() -> Unit) -> Unit
) {
  val screenSize = LocalApplicationWindow.current.size
  val menuStyle = LocalMenuStyle.current
  CompositionLocalProvider(
    LocalContentColor provides menuStyle.contentColor.current,
    LocalElevationOverlay provides DropdownElevationOverlay,
  ) {
    DropdownMenu(
      expanded = expanded,
      onDismissRequest = onDismissRequest,
      modifier = Modifier
        .background(menuStyle.backgroundColor.current, RoundedCornerShape(menuStyle.cornerRadius))
        .width(inputWidth),
      properties = PopupProperties(focusable = false)
    ) {
      AutocompletionListContent(screenSize, menuStyle, items, selectedItemIndex, onItemClick)
    }
  }
}

/**
 * Shows one entry as clickable text with a delete button that appears on hover when onDelete is
 * given. isSelected is shown by sending a press interaction into the entry's own interaction
 * source, so the keyboard highlight uses the same indication as a real press.
 */
@Composable
internal fun AutocompletionListItem(
  text: String,
  modifier: Modifier = Modifier,
  columnModifier: Modifier = Modifier,
  isSelected: Boolean = false,
  onDelete: (() -> Unit)? = null,
  onClick: () -> Unit
) {
  val i18n = LocalI18n.current
  val focusRequester = remember { FocusRequester() }
  val interactionSource = remember { MutableInteractionSource() }
  // A single remembered Press, so the later Cancel refers to the same press that was emitted.
  val pressInteraction = remember { PressInteraction.Press(Offset.Zero) }
  val isHovered by interactionSource.collectIsHoveredAsState()
  val menuStyle = LocalMenuStyle.current
  Column(
    modifier = columnModifier
      .focusRequester(focusRequester)
      .clickable(interactionSource, menuStyle.indication, onClick = onClick)
      .fillMaxWidth()
      .padding(AutocompletionItemPaddingValues),
  ) {
    Row(
      modifier = modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(1.unit),
      verticalAlignment = Alignment.Top,
    ) {
      // The breakable form of the text is computed again only when the text changes.
      val breakableText = remember(text) { breakable(text) }
      Text(
        text = breakableText,
        modifier = modifier
          .padding(vertical = 0.5.unit)
          .weight(weight = 1F)
          .alignByBaseline()
      )
      // The box always takes up its space, so the text width does not shift when the button
      // appears on hover.
      Box(
        modifier = Modifier.size(DeleteButtonSize).alignByBaseline(),
        contentAlignment = Alignment.TopStart
      ) {
        if (onDelete != null) {
          if (isHovered) {
            // The add icon, turned 45 degrees, is used as the delete control.
            IconButton(
              add,
              modifier = Modifier.rotate(45F),
              2.unit,
              DeleteButtonSize,
              tooltip = i18n.tr("Delete"),
              onClick = onDelete,
              color = GATEWAY_SECONDARY_TEXT_COLOR.current,
              indication = DeleteButtonIndication
            )
          }
        }
      }
    }
  }
  // Runs on every change of isSelected. Focus is requested only when the entry becomes selected
  // and the Press was accepted by tryEmit.
  LaunchedEffect(isSelected) {
    val interaction = if (isSelected) pressInteraction else PressInteraction.Cancel(pressInteraction)
    if (interactionSource.tryEmit(interaction)) {
      if (isSelected) {
        focusRequester.requestFocus()
      }
    }
  }
}

/**
 * The chevron turns to -180 degrees while the list is open and back to 0 when it closes, animated
 * with fastTween.
 */
@Composable
private fun Anchor(expanded: Boolean) {
  val iconRotateAngle by animateFloatAsState(if (expanded) -180F else 0F, animationSpec = fastTween())

  Box(modifier = Modifier.padding(horizontal = 0.5.unit),
      contentAlignment = Alignment.Center) {
    Icon(icon = chevronDown, size = 2.unit, modifier = Modifier.rotate(degrees = iconRotateAngle))
  }
}

/**
 * Any held Meta, Ctrl, Alt or Shift key makes this false, so combinations such as Shift+Down are
 * left to the input.
 */
private fun KeyEvent.isKeyDownEvent(): Boolean =
  this.type == KeyEventType.KeyDown && !this.isMetaPressed && !this.isCtrlPressed && !this.isAltPressed && !this.isShiftPressed
