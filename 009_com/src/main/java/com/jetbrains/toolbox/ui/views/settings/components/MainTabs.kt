/*
 * Draws the main tab strip with a search input that collapses to an icon, and passes tab switches
 * and filter edits back to the caller through callbacks. MainTabs puts the tab row and SearchInput
 * in the layout's row slot and the selected tab's content in the body. SearchInput keeps focus,
 * logging and edit-suppression flags in remembered state. The field widens to 144 dp while it is
 * focused or holds text. The Search shortcut, typing while unfocused, clicking the icon and window
 * activation all go through activate. The window key hook and window listener are installed in one
 * DisposableEffect and removed when it is disposed.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.fus.Fus.Counters.UI
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.ToolboxWindowListener
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Search

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.BORDER_COLOR
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.INPUT_PLACEHOLDER_COLOR
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as Icons
import org.jetbrains.crystal.icons.icon.Search as searchIcon
import org.jetbrains.crystal.LocalApplicationWindow as localApplicationWindow

/**
 * Stateless with respect to tabs and filter: the selected index and the TextFieldValue come from
 * the caller, and every change is reported through onTabChange or onFilterChange rather than
 * stored here.
 */
@Composable
fun MainTabs(
  items: List<TabSwitchItem>,
  selectedTabIndex: Int,
  filter: TextFieldValue,
  onTabChange: (Int, UIGenerator) -> Unit,
  onFilterChange: (TextFieldValue) -> Unit,
  modifier: Modifier = Modifier,
) {
  TabSwitchLayout(
    modifier = modifier,
    rowContent = {
      Row(
        modifier = Modifier.padding(start = APP_HORIZONTAL_PADDING).weight(1F),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        // The forwarding lambda is remembered with onTabChange as its key, so the tab row gets the
        // same instance across recompositions until the caller passes a different callback.
        TabSwitchTabRow(
          items = items,
          selectedTabIndex = selectedTabIndex,
          onTabChange = remember(onTabChange) { { index, generator -> onTabChange(index, generator) } },
          modifier = Modifier.fillMaxWidth(),
          startPadding = 0.unit,
        )
      }

      Row(
        modifier = Modifier.height(defaultTabHeight)
          .padding(start = 2.unit, top = 1.unit, end = APP_HORIZONTAL_PADDING),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        SearchInput(filter, onFilterChange)
      }
    },
    bodyContent = {
      TabSwitchTabContent(items, selectedTabIndex)
    }
  )
}

/**
 * Owns only UI-side state (focus, visibility, logging and suppression flags); the text itself
 * lives with the caller, and every edit goes out through onValueChange.
 */
@Composable
private fun SearchInput(
  value: TextFieldValue,
  onValueChange: (TextFieldValue) -> Unit,
) {
  val localFocusManager = LocalFocusManager.current
  val navigator = LocalNavigator.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  // Lambdas that are captured once, such as the window listener, the shortcut handler and the key
  // action set in DisposableEffect(Unit), read this delegate so they see the latest value and not
  // the one from the first composition.
  val currentValue by rememberUpdatedState(value)

  val focusRequester = remember { FocusRequester() }
  var searchInitiated by remember { mutableStateOf(false) }
  var isFocused by remember { mutableStateOf(false) }
  // Set when a digit key is pressed with Ctrl held, so onFieldChange drops the edit that follows;
  // Escape and any other non-Unknown key reset it.
  var skipValueChange by remember { mutableStateOf(false) }
  val inputIsVisible = isFocused || currentValue.text.isNotEmpty()

  // Width and alpha animate together: both run 0 to 144 dp and 0 to 1 when the input becomes
  // visible, and back when it is neither focused nor holding text.
  val searchWidth by animateIntAsState(if (inputIsVisible) 144 else 0, defaultTween())
  val inputAlpha by animateFloatAsState(if (inputIsVisible) 1F else 0F, defaultTween())

  val blur: () -> Unit = { localFocusManager.clearFocus() }

  // Picks the statistics counter for both log calls below: Tools maps to tools, Projects to
  // projects, and every other tab to services.
  val mainPageTab by navigator.mainPageTab.collectAsState()

  val activate: (forceFocus: Boolean, generator: UIGenerator) -> Unit = { forceFocus, generator ->
    run {
      // Selects all existing text so the next keystroke replaces the query; for example "abc" with
      // the caret at 3 becomes selection 0..3. Nothing happens if the text is empty or already
      // fully selected.
      if (currentValue.text.isNotEmpty() && currentValue.selection.length != currentValue.text.length) {
        onValueChange(currentValue.copy(selection = TextRange(0, currentValue.text.length)))
      }

      // Logs and requests focus only when the field is unfocused and either holds text or the
      // caller forces focus. Window activation passes false, so an empty collapsed field stays
      // collapsed when the window comes back.
      if (!isFocused && (currentValue.text.isNotEmpty() || forceFocus)) {
        statisticsManager.logger.logVararg(
          when (mainPageTab) {
            Tab.Tools -> UI.tools
            Tab.Projects -> UI.projects
            else -> UI.services
          }
        ) {
          action = UIAction.SEARCH_ACTIVATION
          this.generator = generator
        }

        focusRequester.requestFocus()
      }
    }
  }

  // Logs a SEARCH event with KEYBOARD at most once, because nothing in this function resets
  // searchInitiated.
  val logSearchAttempt: () -> Unit = {
    if (!searchInitiated) {
      statisticsManager.logger.logVararg(
        when (mainPageTab) {
          Tab.Tools -> UI.tools
          Tab.Projects -> UI.projects
          else -> UI.services
        }
      ) {
        action = UIAction.SEARCH
        generator = UIGenerator.KEYBOARD
      }

      searchInitiated = true
    }
  }

  // Created once and held, so the same instance that is added to the window is the one removed on
  // dispose.
  val windowListener by remember { mutableStateOf(
    ToolboxWindowListener(
      onWindowActivated = { activate(false, UIGenerator.WINDOW_ACTIVATION) },
      onWindowDeactivated = { },
    )
  ) }

  // The Search shortcut forces focus even when the field is empty.
  DisposableShortcutSubscription(Unit) {
    addShortcut(Search) { activate(true, UIGenerator.KEYBOARD) }
  }

  val window = localApplicationWindow.current

  DisposableEffect(Unit) {
    // Typed characters outside the field start a Search with that character
    window.defaultKeyAction[KeyEventType.Unknown] = { event ->
      if (isFocused) {
        // Returning false while the field has focus leaves the key to normal handling, so text
        // typed into the field is not inserted twice.
        false
      } else {
        // Character.toChars turns the code point into UTF-16 chars, so a supplementary character
        // becomes a two-char string.
        val typed = String(Character.toChars(event.utf16CodePoint))
        logSearchAttempt()
        activate(true, UIGenerator.KEYBOARD)
        // Replaces any existing query with the typed text and puts the caret after it; for "x" the
        // caret lands at index 1.
        onValueChange(TextFieldValue(typed, TextRange(typed.length)))
        true
      }
    }

    // If the window reference is null, no listener is attached, and the matching removal in
    // onDispose does nothing either.
    window.window?.addWindowListener(windowListener)

    onDispose {
      window.defaultKeyAction.remove(KeyEventType.Unknown)
      window.window?.removeWindowListener(windowListener)
    }
  }

  val textFieldColors = TextFieldDefaults.textFieldColors(
    placeholderColor = INPUT_PLACEHOLDER_COLOR.current,
  )

  val textColor = textFieldColors.textColor(enabled = true)
  // Placeholder and underline fade with inputAlpha so they disappear along with the collapsing
  // width.
  val placeholderColor = textFieldColors.placeholderColor(enabled = true).value.copy(alpha = inputAlpha)
  val indicatorColor = BORDER_COLOR.current.copy(alpha = inputAlpha)
  val style = MaterialTheme.typography.body1
  val placeholder = i18n.tr("Search")

  val onFieldChange: (TextFieldValue) -> Unit = {
    if (!skipValueChange) {
      // Reads value, not currentValue; this lambda is rebuilt on each composition, so value is
      // current. Only the first empty-to-non-empty edit counts as a Search attempt.
      if (value.text.isEmpty() && it.text.isNotEmpty()) {
        logSearchAttempt()
      }

      // Forwards only real changes, which avoids calling back for events that leave the value
      // unchanged, such as focus changes.
      if (value != it) {
        onValueChange(it)
      }
    }
  }

  // onFocusChanged feeds isFocused, which drives inputIsVisible and decides whether the window key
  // hook and activate act.
  val finalModifier = Modifier
    .pointerHoverIcon(PointerIcon.Text)
    .onFocusChanged {
      isFocused = it.isFocused
    }
    .fillMaxWidth()
    .focusRequester(focusRequester)

  Box(
    modifier = Modifier.height(defaultTabHeight),
    contentAlignment = Alignment.CenterEnd
  ) {
    // The standalone Search icon is shown only while the input is collapsed.
    FastFadeInOut(!inputIsVisible) {
      TooltipArea(
        tooltip = {
          SearchTooltipText(placeholder)
        }
      ) {
        SearchTooltipButton(i18n, activate)
      }
    }

    Row(
      modifier = Modifier
        .width(searchWidth.dp)
        .height(defaultTabHeight)
        .drawBehind {
          val stroke = 1.dp.toPx()
          // The underline is drawn 1 dp thick, 5 px above the bottom edge of the row, across its
          // full animated width.
          val offset = 5

          drawLine(
            indicatorColor,
            Offset(0F, size.height - offset),
            Offset(size.width, size.height - offset),
            stroke
          )
        },
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Spacer(modifier = Modifier.width(0.25.unit))
      Icon(
        icon = Icons.searchIcon,
        description = placeholder,
        size = 2.unit,
        tint = placeholderColor,
      )
      Spacer(modifier = Modifier.width(0.5.unit))
      Row(
        modifier = Modifier.weight(1F),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
      ) {
        BasicTextField(
          value = value,
          onValueChange = onFieldChange,
          modifier = finalModifier.onPreviewKeyEvent {
            when {
              it.type == KeyEventType.KeyDown -> {
                when {
                  // Escape clears focus and empties the query, then returns true so the field does
                  // not also handle the key.
                  it.key.nativeKeyCode == Key.Escape.nativeKeyCode -> {
                    blur()
                    skipValueChange = false
                    onValueChange(TextFieldValue(""))
                    true
                  }
                  // A digit pressed with Ctrl marks the following edit to be ignored. Returning
                  // false still passes the key on to the field and to any shortcut handling.
                  it.key.nativeKeyCode >= Key.Zero.nativeKeyCode && it.key.nativeKeyCode <= Key.Nine.nativeKeyCode -> {
                    skipValueChange = it.isCtrlPressed
                    false
                  }
                  // Unknown keys leave skipValueChange as it is.
                  it.key.nativeKeyCode == Key.Unknown.nativeKeyCode -> false
                  else -> {
                    skipValueChange = false
                    false
                  }
                }
              }
              else -> false
            }
          },
          textStyle = style.copy(
            color = textColor.value
          ),
          singleLine = true,
          cursorBrush = SolidColor(textColor.value),
          decorationBox = { input ->
            if (value.text.isEmpty()) {
              // The placeholder is drawn under the input only while the text is empty.
              Text(placeholder, color = placeholderColor, style = style)
            }

            input()
          }
        )
      }
      Spacer(modifier = Modifier.width(0.5.unit))
      Box(modifier = Modifier.size(2.unit), contentAlignment = Alignment.Center) {
        // The clear button appears only while there is text to clear.
        FastFadeInOut(value.text.isNotEmpty()) {
          TooltipArea(
            tooltip = {
              ClearTooltipText(i18n)
            }
          ) {
            ClearButton(onValueChange, placeholderColor)
          }
        }
      }
    }
  }
}

@Composable
private fun SearchTooltipText(text: String) {
  Text(text)
}

/**
 * The icon shown while the input is collapsed; clicking it forces focus and reports KEYBOARD as
 * the generator.
 */
@Composable
private fun SearchTooltipButton(
  i18n: I18n,
  activate: (Boolean, UIGenerator) -> Unit,
) {
  Box(modifier = Modifier.clickable { activate(true, UIGenerator.KEYBOARD) }) {
    Icon(
      icon = Icons.searchIcon,
      description = i18n.tr("Search"),
      size = 2.unit,
      tint = INPUT_PLACEHOLDER_COLOR.current,
    )
  }
}

@Composable
private fun ClearTooltipText(i18n: I18n) {
  Text(i18n.tr("Clear"))
}

@Composable
private fun ClearButton(
  onValueChange: (TextFieldValue) -> Unit,
  tint: Color,
) {
  // Resets the query to an empty value without touching focus. The field therefore stays expanded
  // if it was focused.
  Box(modifier = Modifier.clickable { onValueChange(TextFieldValue("")) }) {
    Text("\u2715", color = tint)
  }
}
