/*
 * Builds the main tab header: a top island holds a tab switch and a search field, and a bottom
 * island shows the selected tab's content. MainTabs passes the tab list, selected index and filter
 * text down. Tab clicks and filter edits go back up through onTabChange and onFilterChange, so the
 * caller owns both values. The search field stays collapsed to an icon until it is focused or
 * holds text. It can be opened by the search hotkey, a click on the icon, typing in the window
 * while it is unfocused, or the window opening or gaining focus while text remains. Opening and
 * first typing are logged as usage counters chosen by the navigator's current main page tab.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import icons.Gateway
import com.jetbrains.toolbox.ui.Icons
import com.jetbrains.toolbox.platform.images.assets.vector.search
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Search as searchHotkey
import com.jetbrains.toolbox.ui.ToolboxWindowListener

import org.jetbrains.crystal.BoxWithHotkey
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.TabSwitch
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchSelectedTab
import org.jetbrains.crystal.TooltipSurface
import org.jetbrains.crystal.TooltipText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.geometry.unit

/**
 * Nothing is stored here: the selected index and filter are read on each composition, so the
 * caller must pass updated values back after onTabChange or onFilterChange fire.
 */
@Composable
fun MainTabs(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    filter: TextFieldValue,
    onTabChange: (Int, FusEnums.UIGenerator) -> Unit,
    onFilterChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
) {
    TabSwitchLayout(
        modifier,
        content = {
            Island(
                padding = PaddingValues(start = 2.5.unit, top = 0.25.unit, end = 1.5.unit, bottom = 0.75.unit)
            ) {
                // The top island lays out the tab switch followed by the search input.
                MainTabsIslandContent(items, selectedTabIndex, onTabChange, filter, onFilterChange)
            }
        },
        bottom = {
            Spacer(Modifier.height(1.unit))
            Island(padding = PaddingValues()) {
                // The bottom island shows only the selected item, so selectedTabIndex must be a
                // valid index into items.
                MainTabsSecondIsland(items, selectedTabIndex)
            }
        }
    )
}


/**
 * Collapsible search field for the filter text. It keeps local state for focus, a once-only search
 * log and a flag that drops edits. While it stays in the composition it also hooks into the
 * window's default key handling and window focus events.
 */
@Composable
private fun SearchInput(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // Read through this delegate so the long-lived lambdas below (window listener, shortcut,
    // default key action) see the latest value, not the one from their first composition.
    val currentValue by rememberUpdatedState(value)

    val requester = remember { FocusRequester() }

    // Set after the first SEARCH event and never reset, so that event is logged at most once while
    // this field stays composed.
    var searchInitiated by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }
    // While true, edits from the text field are dropped; the key preview sets it for Ctrl plus a
    // digit so the shortcut does not type the digit.
    var skipValueChange by remember { mutableStateOf(false) }

    // The field is expanded while focused or non-empty; an unfocused, empty field collapses to the
    // icon.
    val inputIsVisible = isFocused || currentValue.text.isNotEmpty()


    // Width in dp animates between 0 and 144: focusing an empty field grows it from 0 to 144 dp,
    // and blurring it while still empty shrinks it back to 0.
    val searchWidth = animateIntAsState(
        if (inputIsVisible) 144 else 0,
        animationSpec = fastTween()
    )
    // The placeholder fades to the palette colour's own alpha rather than to 1, so the expanded
    // field keeps the themed tertiary text look.
    val placeholderAlpha by animateFloatAsState(
        if (inputIsVisible) {
            CrystalPalette.General.tertiaryText.current.alpha
        } else {
            0f
        },
        animationSpec = fastTween()
    )
    val indicatorAlpha by animateFloatAsState(
        if (inputIsVisible) {
            CrystalPalette.General.border.current.alpha
        } else {
            0f
        },
        animationSpec = fastTween()
    )
    val blur: () -> Unit = {
        focusManager.clearFocus()
    }


    val mainPageTab = navigator.mainPageTab.collectAsState()

    // Opens the search. If there is text that is not fully selected, it selects all of it first,
    // so "abc" with the cursor at 3 becomes selection 0..3. Focus is requested, and the activation
    // logged, only when the field is unfocused and either holds text or forceFocus is true. Window
    // events pass false, so they reopen a field that has text but leave an empty one closed.
    val activate: (forceFocus: Boolean, generator: FusEnums.UIGenerator) -> Unit = { forceFocus, generator ->
        if (currentValue.text.isNotEmpty() && currentValue.selection.length != currentValue.text.length) {
            onValueChange(currentValue.copy(selection = TextRange(0, currentValue.text.length)))
        }
        if (!isFocused && (currentValue.text.isNotEmpty() || forceFocus)) {
            // Tools and Projects map to their own counters; any other tab falls back to the
            // services counter.
            when (mainPageTab.value) {
                Tab.Tools -> Fus.Counters.UI.tools
                Tab.Projects -> Fus.Counters.UI.projects
                else -> Fus.Counters.UI.services
            }.let {
                statisticsManager.logger.logVararg(it) {
                    action = FusEnums.UIAction.SEARCH_ACTIVATION
                    this.generator = generator
                }
            }
            requester.requestFocus()
        }
    }

    // Logs a keyboard SEARCH event the first time the user starts typing, either in the window or
    // in the empty field.
    val logSearchAttempt: () -> Unit = {
        if (!searchInitiated) {
            when (mainPageTab.value) {
                Tab.Tools -> Fus.Counters.UI.tools
                Tab.Projects -> Fus.Counters.UI.projects
                else -> Fus.Counters.UI.services
            }.let {
                statisticsManager.logger.logVararg(it) {
                    action = FusEnums.UIAction.SEARCH
                    generator = FusEnums.UIGenerator.KEYBOARD
                }
            }
            searchInitiated = true
        }
    }


    // Remembered so the same listener instance that is added to the window is the one removed on
    // dispose.
    val windowListener by remember {
        mutableStateOf(
            ToolboxWindowListener(
                onWindowOpened = {
                    activate(false, FusEnums.UIGenerator.WINDOW_ACTIVATION)
                },
                onWindowActivated = {
                    activate(false, FusEnums.UIGenerator.WINDOW_ACTIVATION)
                },
            )
        )
    }

    // The search hotkey forces focus even when the field is empty and is logged as a HOTKEY
    // activation.
    DisposableShortcutSubscription(Unit) {
        addShortcut(searchHotkey) {
            activate(true, FusEnums.UIGenerator.HOTKEY)
        }
    }

    val window = LocalApplicationWindow.current
    // Keyed on Unit, so the default key action and window listener are installed once and removed
    // only when this field leaves the composition.
    DisposableEffect(Unit) {
        // typing while the field is not focused starts a search
        window.defaultKeyAction[KeyEventType.Unknown] = { event ->
            val typed = event.utf16CodePoint
            if (!isFocused && typed != 0 && !Character.isISOControl(typed)) {
                // Reached only for a non-zero, non-control code point while unfocused. Other keys
                // return false so they stay unhandled here.
                logSearchAttempt()
                // A supplementary character comes in as one code point and becomes a two-char
                // string. The typed text replaces any old filter with the cursor after it: typing
                // "a" gives text "a" with the cursor at 1.
                val text = String(Character.toChars(typed))
                onValueChange(TextFieldValue(text, TextRange(text.length)))
                activate(true, FusEnums.UIGenerator.KEYBOARD)
                // Returning true marks the key as handled.
                true
            } else {
                false
            }
        }
        // If window.window is null, the safe call skips adding the listener, and the matching
        // remove on dispose is skipped too.
        window.window?.addWindowListener(windowListener)

        onDispose {
            // Removes the entry for KeyEventType.Unknown, undoing the default key action set
            // above.
            window.defaultKeyAction.remove(KeyEventType.Unknown)
            windowListener.let {
                window.window?.removeWindowListener(it)
            }
        }
    }

    val textColor: Color = CrystalPalette.General.primaryText.current
    val placeholderColor = CrystalPalette.General.tertiaryText.current.copy(alpha = placeholderAlpha)
    val indicatorColor = CrystalPalette.General.border.current.copy(alpha = indicatorAlpha)
    val textStyle: TextStyle = MaterialTheme.typography.body1
    val placeholder = i18n.tr("Search")


    // The icon button and the expanding field share one box aligned to the end, so the field
    // widens leftwards over the spot where the icon faded out.
    Box(
        modifier = Modifier.height(defaultTabHeight),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The icon button shows only while the field is collapsed; clicking it forces focus just
        // like the hotkey.
        FastFadeInOut(visible = !inputIsVisible) {
            TooltipArea(
                tooltip = {
                    TooltipSurface {
                        TooltipText(
                            text = placeholder,
                            hotkey = searchHotkey,
                        )
                    }
                }
            ) {
                BoxWithHotkey(
                    hotkey = searchHotkey,
                    onClick = {
                        activate(true, FusEnums.UIGenerator.HOTKEY)
                    }
                ) {
                    Icon(
                        icon = Gateway.search,
                        contentDescription = i18n.tr("Search"),
                        tint = CrystalPalette.General.primaryText.current,
                    )
                }
            }
        }
        Row(
            modifier = Modifier
                .width(searchWidth.value.dp)
                .height(defaultTabHeight)
                .drawBehind {
                    // The underline sits 5 pixels above the row's bottom, counted in pixels rather
                    // than dp, and spans the current animated width.
                    val y = size.height - 5
                    drawLine(
                        color = indicatorColor,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1.dp.toPx()
                    )
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Spacer(Modifier.width(0.25.unit))
            Icon(
                icon = Gateway.search,
                contentDescription = placeholder,
                size = 2.unit,
                tint = placeholderColor
            )
            Spacer(Modifier.width(0.5.unit))
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End
            ) {
                // Edits pass three checks. They are dropped while skipValueChange is set. A change
                // from empty to non-empty text is logged as a search. The value is forwarded only
                // when it differs, so identical values never reach the caller.
                BasicTextField(
                    value = value,
                    onValueChange = {
                        if (skipValueChange) return@BasicTextField
                        if (value.text.isEmpty() && it.text.isNotEmpty()) {
                            logSearchAttempt()
                        }
                        if (value != it) onValueChange(it)
                    },

                    modifier = Modifier
                        .pointerHoverIcon(PointerIcon.Text)
                        .onFocusChanged {
                            // This flag drives visibility and decides whether window typing or
                            // activate may take focus.
                            isFocused = it.isFocused
                        }
                        .fillMaxWidth()
                        .focusRequester(requester)
                        .onPreviewKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown) {
                                // Keys are compared by native code, and only on key down.
                                val nativeCode = event.key.nativeKeyCode
                                // Escape blurs the field, clears the suppression flag and empties
                                // the filter. The key is consumed, so the field never sees it.
                                // Once it is unfocused and empty, the field collapses.
                                if (nativeCode == Key.Escape.nativeKeyCode) {
                                    blur()
                                    skipValueChange = false
                                    onValueChange(TextFieldValue(""))
                                    return@onPreviewKeyEvent true
                                } else if (nativeCode in Key.Zero.nativeKeyCode..Key.Nine.nativeKeyCode) {
                                    // Ctrl+digit is a shortcut, not text input
                                    skipValueChange = event.isCtrlPressed
                                } else if (nativeCode != Key.Unknown.nativeKeyCode) {
                                    // A digit without Ctrl sets the flag back to false. Any other
                                    // known key does the same and passes through, while
                                    // Key.Unknown leaves the flag unchanged.
                                    skipValueChange = false
                                    return@onPreviewKeyEvent false
                                }
                            }
                            // Key-up events and digit keys are not consumed, so the field still
                            // receives them.
                            return@onPreviewKeyEvent false
                        },
                    singleLine = true,
                    textStyle = textStyle.copy(
                        color = textColor,
                    ),
                    cursorBrush = SolidColor(textColor),
                    decorationBox = { innerTextField ->
                        if (value.text.isEmpty()) {
                            // The placeholder is drawn behind the inner field only while the text
                            // is empty.
                            Text(
                                placeholder,
                                color = placeholderColor,
                                style = textStyle,
                            )
                        }
                        innerTextField()
                    }
                )
            }
            Spacer(Modifier.width(0.5.unit))
            Box(Modifier.size(2.unit), contentAlignment = Alignment.Center) {
                // The clear button appears only when there is text. Clicking it empties the filter
                // but leaves focus alone, so a focused field stays expanded.
                FastFadeInOut(visible = value.text.isNotEmpty()) {
                    TooltipArea(tooltip = {
                        TooltipSurface {
                            TooltipText(
                                text = i18n.tr("Clear search"),
                            )
                        }
                    }) {
                        Box(
                            Modifier.clickable {
                                onValueChange(TextFieldValue(""))
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                icon = Icons.Old.clear,
                                contentDescription = "",
                                size = 14.dp,
                                modifier = Modifier,
                                tint = placeholderColor,
                            )
                        }
                    }
                }
            }
        }
    }

}

/**
 * The tab switch forwards each selection and its generator unchanged to onTabChange, and the
 * search input is placed after it.
 */
@Composable
private fun MainTabsIslandContent(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onTabChange: (Int, FusEnums.UIGenerator) -> Unit,
    filter: TextFieldValue,
    onFilterChange: (TextFieldValue) -> Unit
) {
    TabSwitch(
        items = items,
        selectedItemIndex = selectedTabIndex,
        onItemSelected = { tabIndex, generator ->
            onTabChange(tabIndex, generator)
        }
    ){}
    SearchInput(
        filter,
        onFilterChange,
    )
}

/**
 * Shows the selected item after a small leading spacer; a selectedTabIndex outside items throws
 * when indexing the list.
 */
@Composable
private fun MainTabsSecondIsland(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int
) {
    Spacer(Modifier.width(0.5.unit))
    TabSwitchSelectedTab(items[selectedTabIndex])
}
