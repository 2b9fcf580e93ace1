/*
 * Builds the settings tab header with a collapsible search field, in one of two layouts chosen by
 * whether gateway integration is enabled. Both layouts hand the tab row and content to
 * TabSwitchLayout and convert each tab selection's generator with toFusUIGenerator before calling
 * onTabChange. Both also embed the same SearchInput. The caller owns the filter value, and
 * SearchInput only reports changes through onFilterChange. SearchInput keeps its own focus and
 * logging state and opens from several places: window open or activation, the Search shortcut, its
 * button, or typing anywhere in the window.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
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
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.ToolboxWindowListener
import com.jetbrains.toolbox.ui.isGatewayIntegrationEnabled
import com.jetbrains.toolbox.ui.toFusUIGenerator
import org.jetbrains.crystal.TabSwitchTabContent
import com.jetbrains.toolbox.ui.components.gateway.SmallIsland
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Search

import org.jetbrains.crystal.BORDER_COLOR
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.INPUT_PLACEHOLDER_COLOR
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Close as closeIcon
import org.jetbrains.crystal.icons.icon.Search as searchIcon

/**
 * Lays the tab row and the Search input out side by side. The row takes the remaining width
 * through weight(1f), and the Search input sits at the end at tab height.
 */
@Composable
fun MainTabs(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    filter: TextFieldValue,
    onTabChange: (index: Int, generator: FusEnums.UIGenerator) -> Unit,
    onFilterChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier
) {
    TabSwitchLayout(
        modifier,
        tabs = {
            Row(
                modifier = Modifier.padding(start = APP_HORIZONTAL_PADDING).weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The zero spacing and fillMaxWidth let the tabs use the whole weighted Row, so
                // the tab row gives up width only to the search Row beside it.
                TabSwitchTabRow(
                    tabs = items,
                    selectedIndex = selectedTabIndex,
                    onSelect = { index, generator -> onTabChange(index, generator.toFusUIGenerator()) },
                    modifier = Modifier.fillMaxWidth(),
                    spacing = 0.unit
                )
            }

            Row(
                modifier = Modifier.height(defaultTabHeight)
                    .padding(start = 2.unit, top = 1.unit, end = APP_HORIZONTAL_PADDING),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The filter and callback pass through unchanged. The fixed tab height on the
                // surrounding Row means SearchInput's expansion from 0 to 144 dp changes only the
                // header's width usage, never its height.
                SearchInput(filter, onFilterChange)
            }

        },
        content = {
            TabSwitchTabContent(
                tabs = items,
                selectedTabIndex = selectedTabIndex
            )
        }
    )
}

/**
 * The same contract as MainTabs, but the tab row and Search input share one island row, and the
 * content is padded by one unit.
 */
@Composable
fun GatewayMainTabs(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    filter: TextFieldValue,
    onTabChange: (index: Int, generator: FusEnums.UIGenerator) -> Unit,
    onFilterChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier
) {
    TabSwitchLayout(
        modifier,
        tabs = {
            SmallIsland(Modifier.padding(horizontal = 1.unit), PaddingValues(2.5.unit, 0.25.unit, 2.5.unit, 0.75.unit)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the tab row whatever width the search input leaves. As the
                    // input animates open, the tabs shrink within the island instead of pushing
                    // the input out.
                    TabSwitchTabRow(
                        tabs = items,
                        selectedIndex = selectedTabIndex,
                        onSelect = { index, generator -> onTabChange(index, generator.toFusUIGenerator()) },
                        modifier = Modifier.weight(1f)
                    )
                    SearchInput(filter, onFilterChange)
                }
            }
        },
        content = {
            Box(modifier = Modifier.padding(1.unit), contentAlignment = Alignment.TopStart) {
                TabSwitchTabContent(
                    tabs = items,
                    selectedTabIndex = selectedTabIndex
                )
            }
        }
    )
}

/**
 * Checks isGatewayIntegrationEnabled() on each composition and forwards every argument unchanged,
 * so either layout sees the same tabs, selection and filter state.
 */
@Composable
fun GatewayAwareMainTabs(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    filter: TextFieldValue,
    onTabChange: (index: Int, generator: FusEnums.UIGenerator) -> Unit,
    onFilterChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (isGatewayIntegrationEnabled()) {
        GatewayMainTabs(
            items = items,
            selectedTabIndex = selectedTabIndex,
            filter = filter,
            onTabChange = onTabChange,
            onFilterChange = onFilterChange,
            modifier = modifier
        )
    } else {
        MainTabs(
            items = items,
            selectedTabIndex = selectedTabIndex,
            filter = filter,
            onTabChange = onTabChange,
            onFilterChange = onFilterChange,
            modifier = modifier
        )
    }
}

/**
 * The input collapses to zero width when it is unfocused and empty. It expands when it gains focus
 * or holds text. Focus state, the Ctrl+digit skip flag and the once-only search logging flag are
 * remembered locally; the text itself comes from value.
 */
@Composable
private fun SearchInput(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit
) {
    val focusManager = LocalFocusManager.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The window listener, the shortcut handler and the window key action are created once. They
    // read currentValue so they see the latest filter rather than the one captured at the first
    // composition.
    val currentValue by rememberUpdatedState(value)
    val focusRequester = remember { FocusRequester() }
    // Set after the first SEARCH event is logged. Nothing shown resets it, so SEARCH is logged at
    // most once while this composable stays in the composition.
    val searchInitiated = remember { mutableStateOf(false) }
    val isFocused =
        remember { mutableStateOf(false) }
    // Raised when a digit key is pressed with Ctrl held, so the text change that key would cause
    // is dropped in handleValueChange. Any other known key lowers it.
    val skipValueChange =
        remember { mutableStateOf(false) }

    // For example, an empty filter with no focus gives width 0 and alpha 0, leaving only the
    // Search button visible. Any text, or focus, keeps the field open.
    val inputIsVisible = isFocused.value || currentValue.text.isNotEmpty()
    val searchWidth by animateIntAsState(
        if (inputIsVisible) 144 else 0,
        animationSpec = defaultTween()
    )
    val inputAlpha by animateFloatAsState(if (inputIsVisible) 1f else 0f, animationSpec = defaultTween())

    fun blur() {
        focusManager.clearFocus()
    }

    val mainPageTab by navigator.mainPageTab.collectAsState()

    // First selects all existing text so the next keystroke replaces it. For example, "abc" with
    // the caret at 3 becomes selection 0..3. Then, only if the field is unfocused and either has
    // text or all is true, it logs SEARCH_ACTIVATION under the current tab's counter and requests
    // focus. With all=false and an empty filter, it does nothing.
    fun activate(all: Boolean, generator: FusEnums.UIGenerator) {
        if (currentValue.text.isNotEmpty() && currentValue.selection.length != currentValue.text.length) {
            onValueChange(currentValue.copy(selection = TextRange(0, currentValue.text.length)))
        }

        if (!isFocused.value) {
            if (currentValue.text.isNotEmpty() || all) {
                statisticsManager.logger.logVararg(
                    when (mainPageTab) {
                        // Only Tools and Projects have their own counters. Every other main page
                        // tab is logged under services.
                        Tab.Tools -> Fus.Counters.UI.tools
                        Tab.Projects -> Fus.Counters.UI.projects
                        else -> Fus.Counters.UI.services
                    }
                ) {
                    action = FusEnums.UIAction.SEARCH_ACTIVATION
                    this.generator = generator
                }
                focusRequester.requestFocus()
            }
        }
    }

    // Logs a keyboard-generated SEARCH event under the current tab's counter, then sets
    // searchInitiated so later calls do nothing.
    fun logSearchAction() {
        if (!searchInitiated.value) {
            statisticsManager.logger.logVararg(
                when (mainPageTab) {
                    Tab.Tools -> Fus.Counters.UI.tools
                    Tab.Projects -> Fus.Counters.UI.projects
                    else -> Fus.Counters.UI.services
                }
            ) {
                action = FusEnums.UIAction.SEARCH
                generator = FusEnums.UIGenerator.KEYBOARD
            }

            searchInitiated.value = true
        }
    }

    // Remembered so that the same listener instance is added in the DisposableEffect and later
    // removed on dispose. Window events pass all=false, so they only refocus a field that already
    // holds text.
    val windowListener by remember {
        mutableStateOf(
            ToolboxWindowListener(
                windowOpened = { activate(false, FusEnums.UIGenerator.WINDOW_ACTIVATION) },
                windowActivated = { activate(false, FusEnums.UIGenerator.WINDOW_ACTIVATION) }
            )
        )
    }

    // all=true lets the shortcut open and focus the field even when the filter is empty.
    DisposableShortcutSubscription(Unit) {
        addShortcut(Search) {
            activate(true, FusEnums.UIGenerator.HOTKEY)
        }
    }

    val window = LocalApplicationWindow.current
    // Keyed on Unit, so the window key action and listener are installed once and both removed on
    // dispose. The key action fires only when the field is unfocused and the code point is not an
    // ISO control character, and returning true consumes the event.
    DisposableEffect(Unit) {
        // Typing anywhere in the window starts a Search
        window.defaultKeyAction[KeyEventType.Unknown] = { keyEvent: KeyEvent ->
            val char = keyEvent.utf16CodePoint.toChar()
            if (!isFocused.value && !char.isISOControl()) {
                logSearchAction()
                activate(true, FusEnums.UIGenerator.KEYBOARD)
                // Sent after activate, so this single-character value, with the caret after it at
                // TextRange(1), replaces both the select-all from activate and any earlier filter
                // text.
                onValueChange(TextFieldValue(char.toString(), TextRange(1)))
                true
            } else {
                false
            }
        }
        window.window?.addWindowListener(windowListener)

        onDispose {
            window.window?.removeWindowListener(windowListener)
            window.defaultKeyAction.remove(KeyEventType.Unknown)
        }
    }

    val colors = TextFieldDefaults.textFieldColors(placeholderColor = INPUT_PLACEHOLDER_COLOR.current)
    val textColor = colors.textColor(true)
    // The placeholder and underline colors take inputAlpha, so they fade in step with the width
    // animation instead of showing in a collapsed field.
    val placeholderColor = colors.placeholderColor(true).value.copy(alpha = inputAlpha)
    val indicatorColor = BORDER_COLOR.current.copy(alpha = inputAlpha)
    val textStyle = MaterialTheme.typography.body1
    val placeholder = i18n.tr("Search")

    Box(
        Modifier.height(defaultTabHeight),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The Search button shows only while the input is collapsed. Clicking it opens and focuses
        // the input even when the filter is empty.
        FastFadeInOut(!inputIsVisible) {
            TooltipArea(
                tooltip = {
                    Text(placeholder)
                }
            ) {
                IconButton(
                    onClick = { activate(true, FusEnums.UIGenerator.BUTTON) }
                ) {
                    Icon(Icon.searchIcon, i18n.tr("Search"))
                }
            }
        }
        // The underline is drawn 5 px above the Row's bottom edge with a 1 dp stroke across the
        // current animated width, so it grows with the field.
        Row(
            Modifier.width(searchWidth.dp)
                .height(defaultTabHeight)
                .drawBehind {
                    val strokeWidth = 1.dp.toPx()
                    val y = size.height - 5f
                    drawLine(
                        indicatorColor,
                        Offset(x = 0f, y = y),
                        Offset(x = size.width, y = y),
                        strokeWidth
                    )
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(Modifier.width(0.25.unit))
            Icon(
                Icon.searchIcon,
                placeholder,
                2.unit,
                tint = placeholderColor
            )
            Spacer(Modifier.width(0.5.unit))
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Drops every change while skipValueChange is set. Otherwise it logs the first
                // search when the text goes from empty to non-empty. It forwards newValue only
                // when it differs from value in text, selection or composition, so unchanged
                // values are not re-sent.
                val handleValueChange = remember(skipValueChange, value, ::logSearchAction, onValueChange) {
                    { newValue: TextFieldValue ->
                        if (!skipValueChange.value) {
                            if (value.text.isEmpty() && newValue.text.isNotEmpty()) {
                                logSearchAction()
                            }
                            if (value != newValue) {
                                onValueChange(newValue)
                            }
                        }
                    }
                }
                // Mirrors focus into isFocused. That flag drives visibility, decides whether
                // activate logs and requests focus, and decides whether window-wide typing is
                // redirected here.
                val onFocusChanged =
                    remember(isFocused) { { focusState: FocusState -> isFocused.value = focusState.isFocused } }
                val innerModifier =
                    Modifier.pointerHoverIcon(PointerIcon.Text).onFocusChanged(onFocusChanged).fillMaxWidth()
                        .focusRequester(focusRequester)
                // Runs before the text field handles the key, and only KeyDown is inspected.
                // Escape clears focus, resets the skip flag, clears the filter and consumes the
                // event. Digits set the skip flag to whether Ctrl is held, Key.Unknown leaves it
                // unchanged, and any other key clears it. Every key except Escape reaches the
                // field.
                val handleKeyPreview =
                    remember(::blur, skipValueChange, onValueChange) {
                        { keyEvent: KeyEvent ->
                            when (keyEvent.type) {
                                KeyEventType.KeyDown -> {
                                    val keyCode = keyEvent.key.nativeKeyCode
                                    when (keyCode) {
                                        // only the escape key is consumed
                                        Key.Escape.nativeKeyCode -> {
                                            blur()
                                            skipValueChange.value = false
                                            onValueChange(TextFieldValue(""))
                                            true
                                        }

                                        in (Key.Zero.nativeKeyCode..Key.Nine.nativeKeyCode) -> {
                                            skipValueChange.value = keyEvent.isCtrlPressed
                                            false
                                        }

                                        Key.Unknown.nativeKeyCode -> false

                                        else -> {
                                            skipValueChange.value = false
                                            false
                                        }
                                    }
                                }

                                else -> false
                            }
                        }
                    }
                // The decoration box draws the placeholder behind the inner field only while value
                // is empty. The cursor uses the same color as the text.
                BasicTextField(
                    value = value,
                    onValueChange = handleValueChange,
                    modifier = innerModifier.onPreviewKeyEvent(handleKeyPreview),
                    textStyle = textStyle.copy(color = textColor.value),
                    singleLine = true,
                    cursorBrush = SolidColor(textColor.value),
                    decorationBox = {
                        if (value.text.isEmpty()) {
                            Text(
                                placeholder,
                                color = placeholderColor,
                                style = textStyle
                            )
                        }
                        it()
                    })
            }
            Spacer(Modifier.width(0.5.unit))
            Box(Modifier.size(2.unit), contentAlignment = Alignment.Center) {
                // The Clear button appears only while there is text. It sends an empty value
                // through onValueChange directly, bypassing handleValueChange and its skip flag,
                // and leaves focus unchanged.
                FastFadeInOut(value.text.isNotEmpty()) {
                    TooltipArea(
                        tooltip = {
                            Text(i18n.tr("Clear"))
                        }
                    ) {
                        IconButton(
                            onClick = {
                                onValueChange(TextFieldValue(""))
                            }
                        ) {
                            Icon(
                                Icon.closeIcon,
                                null,
                                tint = placeholderColor
                            )
                        }
                    }
                }
            }
        }
    }
}
