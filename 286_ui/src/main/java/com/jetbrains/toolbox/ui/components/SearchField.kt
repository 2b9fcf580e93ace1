/*
 * Renders a search box for a Compose desktop UI that sits collapsed behind an icon button and
 * expands into a 144 dp text field with an animated underline while focused or holding text. The
 * caller owns the text: every edit is only proposed through onValueChange, and the shown value is
 * whatever the caller passes back. The Search shortcut, the window gaining focus, an icon click
 * and a letter or digit typed where nothing else handles it all go through one activate lambda,
 * each tagged with its UIGenerator. The flags focused, searchStarted and skipNextValueChange are
 * shared by the key handlers and the edit filter. claimsCaretKey tells reportTextInputFocus which
 * caret keys the field keeps.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.input.reportTextInputFocus
import com.jetbrains.toolbox.ui.navigation.Search

import org.jetbrains.crystal.DefaultTabHeight
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.hotkeys.UnhandledKeyEventEffect
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun SearchField(
  value: TextFieldValue,
  onValueChange: (TextFieldValue) -> Unit,
  modifier: Modifier = Modifier,
  placeholder: String? = null,
  onActivated: (UIGenerator) -> Unit = {},
  onSearchStarted: () -> Unit = {},
) {
  val focusManager = LocalFocusManager.current

  val i18n = LocalI18n.current
  // Lets remembered lambdas such as activate and the global key handler read the newest value even
  // though they are rebuilt only when their remember keys change.
  val currentValue by rememberUpdatedState(value)
  val focusRequester = remember { FocusRequester() }
  // Nothing here resets this flag, so onSearchStarted fires at most once while the field stays in
  // composition.
  var searchStarted by remember { mutableStateOf(false) }
  var focused by remember { mutableStateOf(false) }
  // Latch set by the preview key handler when a digit goes down with Ctrl held; while it is set,
  // the edit filter drops every change.
  var skipNextValueChange by remember { mutableStateOf(false) }
  // Example: an unfocused field holding "ab" stays expanded, while an unfocused empty field
  // shrinks to 0 width and fades out its placeholder and underline.
  val inputIsVisible = focused || currentValue.text.isNotEmpty()
  val width by animateIntAsState(if (inputIsVisible) 144 else 0, fastTween())
  val placeholderAlpha by animateFloatAsState(
    if (inputIsVisible) CrystalPalette.General.tertiaryText.current.alpha else 0F, fastTween())
  val borderAlpha by animateFloatAsState(
    if (inputIsVisible) CrystalPalette.General.primaryBorder.current.alpha else 0F, fastTween())

  val blur = remember(focusManager) { { focusManager.clearFocus() } }
  // Selecting all text first means the next keystroke replaces the old query. Focus is requested
  // only when the field is unfocused and either holds text or the caller forces it.
  val activate = remember(onValueChange, onActivated) {
    { forceFocus: Boolean, initiator: UIGenerator ->
      if (currentValue.text.isNotEmpty() && currentValue.selection.length != currentValue.text.length) {
        // select all text
        onValueChange(currentValue.copy(selection = TextRange(0, currentValue.text.length)))
      }
      if (!focused && (currentValue.text.isNotEmpty() || forceFocus)) {
        onActivated(initiator)
        focusRequester.requestFocus()
      }
    }
  }
  val logSearchAttempt = remember(onSearchStarted) {
    {
      if (!searchStarted) {
        onSearchStarted()
        searchStarted = true
      }
    }
  }
  DisposableShortcutSubscription(Unit) {
    // The shortcut forces focus, so it opens the field even when it is empty.
    addShortcut(Search) { activate(true, UIGenerator.HOTKEY) }
  }
  val window = LocalWindowDescriptor.current
  // forceFocus is false here, so a window coming to the front refocuses the field only when a
  // query is already present.
  DatabaseEffect(window.isVisible, window.isFocused) { isVisible, isFocused ->
    if (isVisible && isFocused) activate(false, UIGenerator.WINDOW_ACTIVATION)
  }
  // typing a letter or digit anywhere starts a Search with that character
  val onKeyEvent = remember(logSearchAttempt, activate, onValueChange) {
    { event: KeyEvent ->
      val awtEvent = event.awtEventOrNull
      // Events without an underlying AWT event are left to other handlers.
      if (awtEvent == null) {
        false
      }
      else {
        // Only Meta and Ctrl are excluded, so Shift+A still starts a search with an upper-case
        // letter.
        val hasModifier = awtEvent.isMetaDown || awtEvent.isControlDown
        if (!focused && !hasModifier && Character.isLetterOrDigit(awtEvent.keyChar)) {
          logSearchAttempt()
          activate(true, UIGenerator.USER_INPUT)
          // Replaces any earlier text rather than appending to it. Example: an unfocused field
          // holding "foo" gets the key 'x' and becomes "x" with the caret at 1.
          onValueChange(TextFieldValue(awtEvent.keyChar.toString(), TextRange(1)))
          true
        }
        else {
          false
        }
      }
    }
  }
  UnhandledKeyEventEffect(onKeyEvent = onKeyEvent)

  val textColor = CrystalPalette.General.primaryText.current
  val placeholderColor = CrystalPalette.General.tertiaryText.current.copy(alpha = placeholderAlpha)
  val underlineColor = CrystalPalette.General.primaryBorder.current.copy(alpha = borderAlpha)
  val textStyle = MaterialTheme.typography.body1
  // The same label serves as placeholder, icon description and tooltip text.
  val text = placeholder ?: i18n.tr("Search")

  // CenterEnd anchors the children to the right edge, so the animated field grows leftward from
  // the icon's spot.
  Box(
    Modifier.height(DefaultTabHeight).then(modifier),
    contentAlignment = Alignment.CenterEnd
  ) {
    // The Search icon button shows only while the input is collapsed.
    FastFadeInOut(!inputIsVisible) {
      TooltipArea(tooltip = {
        Tooltip {
          Row {
            Text(text, Modifier.alignByBaseline().padding(end = 1.unit))
            SecondaryText(Hotkey.format(Search), Modifier.alignByBaseline())
          }
        }
      }) {
        IconButton(
          image = GenericImageKeys.search,
          contentDescription = text,
          padding = 2.unit,
          boxSize = 3.unit,
          onClick = { activate(true, UIGenerator.MOUSE) }
        )
      }
    }
    Row(
      Modifier
        .width(width.dp)
        .height(DefaultTabHeight)
        .drawBehind {
          val strokeWidth = 1.dp.toPx()
          // The underline sits 5 px above the bottom edge, and the offset is in pixels, not dp.
          val y = size.height - 5
          drawLine(
            underlineColor,
            Offset(0f, y),
            Offset(size.width, y),
            strokeWidth
          )
        },
      verticalAlignment = Alignment.CenterVertically
    ) {
      HSpacer(0.25.unit)
      Icon(
        GenericImageKeys.search,
        text,
        2.unit,
        tint = placeholderColor
      )
      HSpacer(0.5.unit)
      // weight(1F) gives the text field all the width the icons and spacers leave over.
      Row(
        Modifier.weight(1F),
        horizontalArrangement = Arrangement.End
      ) {
        // Only forwards edits while no Ctrl+digit is pending, so a Ctrl+digit shortcut never types
        // its digit. Empty to non-empty text counts as a Search attempt, and an unchanged value is
        // dropped so callers never see a no-op update.
        val onValueChangeLatched = remember(value, logSearchAttempt, onValueChange) {
          {
            // value is the parameter read at this composition, which is why it is a remember key.
            // Example: with value "" and v "a", a search attempt is logged and then the edit is
            // forwarded.
            v: TextFieldValue -> if (!skipNextValueChange) {
              if (value.text.isEmpty() && v.text.isNotEmpty()) {
                logSearchAttempt()
              }
              if (v != value) {
                onValueChange(v)
              }
          }
          }
        }
        BasicTextField(
          value = value,
          onValueChange = onValueChangeLatched,
          modifier = Modifier
            .pointerHoverIcon(PointerIcon.Text)
            .onFocusChanged { state -> focused = state.isFocused }
            .reportTextInputFocus(onKey = { key -> claimsCaretKey(currentValue, key) })
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
              when {
                // Key-up events pass through and never change the latch.
                event.type != KeyEventType.KeyDown -> {
                  false
                }
                // Escape drops focus, releases the latch and empties the text, and it consumes the
                // key.
                event.key.nativeKeyCode == Key.Escape.nativeKeyCode -> {
                  blur()
                  skipNextValueChange = false
                  onValueChange(TextFieldValue(""))
                  true
                }
                // Matches the top-row digit key codes. Ctrl+3 sets the latch so the "3" edit that
                // follows is ignored, while a plain 3 clears it. Returning false lets the key
                // still reach the field and any shortcut.
                event.key.nativeKeyCode in Key.Zero.nativeKeyCode..Key.Nine.nativeKeyCode -> {
                  skipNextValueChange = event.isCtrlPressed
                  false
                }
                // Unknown keys leave the latch as it is.
                event.key.nativeKeyCode == Key.Unknown.nativeKeyCode -> {
                  false
                }
                else -> {
                  // Any other key releases the latch so normal typing resumes.
                  skipNextValueChange = false
                  false
                }
              }
            },
          textStyle = textStyle.copy(color = textColor),
          singleLine = true,
          cursorBrush = SolidColor(textColor),
          decorationBox = { innerTextField ->
            if (value.text.isEmpty()) {
              // The placeholder is drawn beneath the inner field only while the text is empty.
              Text(text, color = placeholderColor, style = textStyle)
            }
            innerTextField()
          }
        )
      }
      // The clear button appears only while there is text, and its tooltip shows Escape as the
      // matching key.
      if (value.text.isNotEmpty()) {
        HSpacer(0.5.unit)
        TooltipArea(tooltip = {
          Tooltip {
            Row {
              Text(i18n.tr("Clear"), Modifier.alignByBaseline().padding(end = 1.unit))
              SecondaryText(Hotkey.format(Hotkey(InputKey.Escape)), Modifier.alignByBaseline())
            }
          }
        }) {
          IconButton(
            image = GenericImageKeys.close,
            contentDescription = "Clear",
            padding = 2.unit,
            boxSize = 3.unit,
            backgroundColor = placeholderColor,
            onClick = { onValueChange(TextFieldValue("")) }
          )
        }
      }

    }
  }
}

/**
 * Home and End are always claimed. Up is claimed only if text is selected or the caret is past the
 * start, and Down only if text is selected or the caret is before the end. Example: in "abc" with
 * the caret at 3, Up returns true and Down returns false; in an empty field both return false.
 */
fun claimsCaretKey(value: TextFieldValue, key: Key): Boolean {
  val selection = value.selection
  return when {
    key == Key.MoveHome || key == Key.MoveEnd -> true
    key == Key.DirectionUp -> !selection.collapsed || selection.min > 0
    key == Key.DirectionDown -> !selection.collapsed || selection.max < value.text.length
    else -> false
  }
}
