/*
 * Lays out the main window's tab header, with a tab switcher and a collapsible Search input side
 * by side, and shows the selected tab's content in a clipped area below it. The tab index and the
 * filter text are owned by the caller: they come in as parameters and every change goes back out
 * through callbacks. SearchInput holds only local UI state: focus, a flag for the one-time Search
 * statistics event, and a flag that drops one text edit after Ctrl+digit. A Search can start in
 * four ways: the Search hotkey, the window becoming visible and focused, typing a letter or digit
 * while nothing else handles the key, or clicking the Search icon. Each of these goes through
 * startSearch, which selects the query, logs a statistics event and requests focus.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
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
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Search
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.TabSwitch
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.hotkeys.LocalKeyEventHandler
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The same items list goes to both TabSwitch and TabSwitchTabContent, so selectedTabIndex must
 * index into that list for the header and the content to agree.
 */
@Composable
fun MainTabs(
    items: List<TabSwitchItem>,
    selectedTab: Tab,
    selectedTabIndex: Int,
    filter: TextFieldValue,
    onTabChange: (Int, FusEnums.UIGenerator) -> Unit,
    onFilterChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier
) {
    // The header island holds the tabs and the Search input, and the content slot puts a one-unit
    // gap above the tab content.
    TabSwitchLayout(
        modifier = modifier,
        islandHeader = {
            Island(
                contentPadding = PaddingValues(start = 2.5.unit, top = .25.unit, end = 1.5.unit, bottom = .75.unit)
            ) {
                // The fixed 40 dp height keeps the header from growing or shrinking as the Search
                // input expands and collapses.
                Box(
                    modifier = Modifier.height(40.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Sized to its widest intrinsic content, so the Search input gets the rest
                        // of the row.
                        TabSwitch(
                            modifier = Modifier.width(IntrinsicSize.Max).align(Alignment.CenterVertically).sizeIn(minHeight = 24.dp),
                            items = items,
                            selectedTabIndex = selectedTabIndex,
                            onTabChange = onTabChange
                        )
                        // selectedTab is passed on only so that SearchInput can pick the
                        // statistics counter for the current tab.
                        SearchInput(
                            tab = selectedTab,
                            value = filter,
                            onValueChange = onFilterChange
                        )
                    }
                }
            }
        },
        content = {
            Spacer(modifier = Modifier.height(1.unit))
            TabSwitchTabContent(
                items,
                selectedTabIndex,
                Modifier.clip(islandShape)
            )
        }
    )
}

@Composable
private fun SearchInput(
    tab: Tab,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit
) {
    val focusManager = LocalFocusManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // These keep lambdas that are registered once (the shortcut, and the unhandled-key processor
    // keyed on Unit) reading the latest query and tab instead of the values from the first
    // composition.
    val currentValue by rememberUpdatedState(value)
    val currentTab by rememberUpdatedState(tab)

    val focusRequester = remember { FocusRequester() }

    // Set after the first SEARCH event is logged and never reset here, so each SearchInput
    // instance logs SEARCH at most once while it stays in composition.
    var searchInitiated by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }
    // Set by a Ctrl+digit key press so that the text field's next edit is dropped; most other key
    // presses clear it.
    var skipValueChange by remember { mutableStateOf(false) }

    // The input stays expanded while it has focus or a non-empty query. Otherwise it collapses to
    // 0 dp and the Search icon takes its place.
    val inputIsVisible = isFocused || currentValue.text.isNotEmpty()
    // The width is 144 dp when expanded and 0 when collapsed. Each alpha animates between 0 and
    // its palette color's own alpha, so the faded-in look matches the theme.
    val width by animateIntAsState(if (inputIsVisible) 144 else 0, fastTween())
    val iconAlpha by animateFloatAsState(if (inputIsVisible) CrystalPalette.General.tertiaryText.current.alpha else 0f, fastTween())
    val lineAlpha by animateFloatAsState(if (inputIsVisible) CrystalPalette.General.primaryBorder.current.alpha else 0f, fastTween())

    // Called on the first empty-to-non-empty edit and on a letter or digit caught by the
    // unhandled-key processor. It logs SEARCH with the KEYBOARD generator against the counter for
    // the current tab.
    val logSearch = {
        if (!searchInitiated) {
            // The when is used as an expression, so it must cover every Tab value; adding a Tab
            // breaks compilation here and at the copy in startSearch.
            val counter = when(currentTab) {
                Tab.Tools -> Fus.Counters.UI.tools
                Tab.Projects -> Fus.Counters.UI.projects
                Tab.Services -> Fus.Counters.UI.services
            }

            statisticsManager.logger.logVararg(counter) {
                action = UIAction.SEARCH
                generator = UIGenerator.KEYBOARD
            }
            searchInitiated = true
        }
    }

    // Clearing focus fires onFocusChanged, which sets isFocused to false, so the input collapses
    // unless a query remains.
    val blur = {
        focusManager.clearFocus()
    }

    // force is true for explicit user actions, which focus the field even when the query is empty;
    // window activation passes false, which refocuses only if a query exists. The selection step
    // runs even when the field is already focused. Example: query "idea" with the caret at 4
    // becomes selection 0..4, so the next typed key replaces the whole query. Logging and
    // requestFocus happen only when the field is unfocused, so pressing the hotkey again while
    // focused only reselects the text.
    val startSearch = { force: Boolean, generator: UIGenerator ->
        // Make sure the entire query is selected
        if (currentValue.text.isNotEmpty() && currentValue.selection.length != currentValue.text.length) {
            onValueChange(currentValue.copy(selection = TextRange(0, currentValue.text.length)))
        }

        if (!isFocused && (currentValue.text.isNotEmpty() || force)) {
            val counter = when(currentTab) {
                Tab.Tools -> Fus.Counters.UI.tools
                Tab.Projects -> Fus.Counters.UI.projects
                Tab.Services -> Fus.Counters.UI.services
            }

            statisticsManager.logger.logVararg(counter) {
                action = UIAction.SEARCH_ACTIVATION
                // The lambda parameter named generator shadows the logger receiver's property, so
                // this. is needed to assign the property.
                this.generator = generator
            }
            focusRequester.requestFocus()
        }
    }

    // Keyed on Unit, so the subscription is made once; it stays correct only because startSearch
    // reads state delegates rather than captured values.
    DisposableShortcutSubscription(Unit) {
        addShortcut(Search) {
            startSearch(true, UIGenerator.HOTKEY)
        }
    }

    val windowDescriptor = LocalWindowDescriptor.current
    // When the window becomes both visible and focused, force=false makes the field take focus
    // again only if a query is still there.
    DatabaseEffect(windowDescriptor.isVisible, windowDescriptor.isFocused) { visible, focused ->
        if (visible && focused) {
            startSearch(false, UIGenerator.WINDOW_ACTIVATION)
        }
    }

    // Returns true to consume the event. Events that carry no AWT event are never consumed.
    val triggerSearchHandler: (KeyEvent) -> Boolean = { event ->
        val awtEvent = event.awtEventOrNull
        if (awtEvent == null) {
            false
        } else {
            // If either Meta or Ctrl is held, the key is left alone, so shortcuts such as Ctrl+F
            // are not typed into the query.
            val accelDown = awtEvent.isMetaDown || awtEvent.isControlDown

            // A letter or digit typed while the field is unfocused and without Ctrl or Meta starts
            // a Search. The event is consumed so the key isn't handled twice.
            if (!isFocused && !accelDown && awtEvent.keyChar.isLetterOrDigit()) {
                logSearch()
                startSearch(true, UIGenerator.USER_INPUT)
                // Replaces the whole query with the typed character and puts the caret after it.
                // Example: the field is unfocused and empty and the user presses "a". logSearch
                // logs SEARCH, startSearch logs SEARCH_ACTIVATION with USER_INPUT and requests
                // focus, and the value becomes "a" with the caret at 1. An earlier unfocused query
                // such as "abc" is also replaced by "a".
                onValueChange(TextFieldValue(awtEvent.keyChar.toString(), TextRange(1)))
                true
            } else {
                false
            }
        }
    }

    val keyEventHandler = LocalKeyEventHandler.current
    // Keyed on Unit, the same handler instance is added and later removed, so onDispose
    // unregisters exactly what was registered.
    DisposableEffect(Unit) {
        keyEventHandler.addUnhandledEventsProcessor(triggerSearchHandler)

        onDispose {
            keyEventHandler.removeUnhandledEventsProcessor(triggerSearchHandler)
        }
    }

    // The icon and indicator line colors carry the animated alphas, so both fade together with the
    // width animation.
    val primaryTextColor = CrystalPalette.General.primaryText.current
    val tertiaryTextColor = CrystalPalette.General.tertiaryText.current.copy(alpha = iconAlpha)
    val primaryBorderColor = CrystalPalette.General.primaryBorder.current.copy(alpha = lineAlpha)
    val textStyle = MaterialTheme.typography.body1
    val searchLabel = i18n.tr("Search")

    // Aligned to the end, so while the input row is 0 dp wide the standalone icon sits in the same
    // right-hand spot.
    Box(Modifier.height(defaultTabHeight), contentAlignment = Alignment.CenterEnd) {
        // The standalone Search icon shows only while the input is collapsed, so only one Search
        // icon is visible at a time.
        FastFadeInOut(!inputIsVisible) {
            TooltipArea(tooltip = {
                Box(
                    modifier = Modifier
                        .shadow(2.dp, TooltipShape)
                        .background(CrystalPalette.Buttons.Secondary.background.current, TooltipShape)
                        .padding(0.75.unit, 0.25.unit)
                ) {
                    Text(
                        text = searchLabel,
                        style = MaterialTheme.typography.subtitle2,
                        color = CrystalPalette.Buttons.Secondary.foreground.current
                    )
                }
            }) {
                // indication = null turns off the press ripple. A click forces a Search even when
                // the query is empty.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .padding(horizontal = 0.25.unit)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { startSearch(true, UIGenerator.USER_INPUT) },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(GenericImageKeys.Search, i18n.tr("Search"), 2.unit, tint = CrystalPalette.General.tertiaryText.current)
                }
            }
        }

        // Everything in this row is clipped and squeezed by the animated width, which reaches 0
        // when collapsed.
        Row(
            modifier = Modifier
                .width(width.dp)
                .height(defaultTabHeight)
                .drawBehind {
                    // The indicator line sits 5 px above the bottom edge
                    val y = size.height - 5

                    drawLine(
                        color = primaryBorderColor,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1.dp.toPx()
                    )
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(modifier = Modifier.width(0.25.unit))
            Icon(GenericImageKeys.Search, searchLabel, 2.unit, tint = tertiaryTextColor)
            Spacer(modifier = Modifier.width(0.5.unit))
            // weight(1f) gives the text field whatever width is left after the icon, the spacers
            // and the fixed-size clear box.
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // An edit is dropped entirely while skipValueChange is set, and an unchanged value
                // is not passed on, so the caller sees only real changes.
                BasicTextField(
                    value = value,
                    onValueChange = { newValue ->
                        if (!skipValueChange) {
                            // Counts the first transition from empty to non-empty text as the
                            // start of a Search.
                            if (value.text.isEmpty() && newValue.text.isNotEmpty()) {
                                logSearch()
                            }
                            if (value != newValue) {
                                onValueChange(newValue)
                            }
                        }
                    },
                    modifier = Modifier
                        .pointerHoverIcon(PointerIcon.Text)
                        .onFocusChanged { isFocused = it.isFocused }
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onPreviewKeyEvent {
                            // Only KeyDown events are examined; key-up events pass through without
                            // touching skipValueChange.
                            if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

                            val key = it.key.nativeKeyCode

                            // Escape clears the field and removes focus
                            when (key) {
                                Key.Escape.nativeKeyCode -> {
                                    blur()
                                    // Resetting the flag makes sure the next edit after Escape is
                                    // accepted. Returning true stops Escape from reaching other
                                    // handlers.
                                    skipValueChange = false
                                    onValueChange(TextFieldValue(""))
                                    return@onPreviewKeyEvent true
                                }

                                in Key.Zero.nativeKeyCode..Key.Nine.nativeKeyCode -> {
                                    // Ctrl+digit skips the queued onValueChange
                                    skipValueChange = it.isCtrlPressed
                                    return@onPreviewKeyEvent false
                                }
                                // A key reported as Unknown leaves skipValueChange as it was, so
                                // it does not cancel a pending Ctrl+digit skip.
                                Key.Unknown.nativeKeyCode -> {
                                    return@onPreviewKeyEvent false
                                }
                                else -> {
                                    // Any other key clears the flag, so ordinary typing after a
                                    // Ctrl+digit is not lost.
                                    skipValueChange = false
                                    return@onPreviewKeyEvent false
                                }
                            }
                        },
                    textStyle = textStyle.copy(color = primaryTextColor),
                    singleLine = true,
                    cursorBrush = SolidColor(primaryTextColor),
                    decorationBox = {
                        if (value.text.isEmpty()) {
                            Text(text = searchLabel, color = tertiaryTextColor, style = textStyle)
                        }
                        it()
                    }
                )
            }
            Spacer(modifier = Modifier.width(0.5.unit))
            // The fixed 2-unit box keeps the text field's width from jumping while the clear
            // button fades in and out.
            Box(modifier = Modifier.size(2.unit), contentAlignment = Alignment.Center) {
                FastFadeInOut(value.text.isNotEmpty()) {
                    TooltipArea(tooltip = {
                        Box(
                            modifier = Modifier
                                .shadow(2.dp, TooltipShape)
                                .background(CrystalPalette.Buttons.Secondary.background.current, TooltipShape)
                                .padding(0.75.unit, 0.25.unit)
                        ) {
                            Text(
                                text = i18n.tr("Clear Search"),
                                style = MaterialTheme.typography.subtitle2,
                                color = CrystalPalette.Buttons.Secondary.foreground.current
                            )
                        }
                    }) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clickable {
                                    // Clearing leaves focus where it is, so a focused input stays
                                    // expanded with an empty query.
                                    onValueChange(TextFieldValue(""))
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(GenericImageKeys.clear, "clear", 16.dp, tint = tertiaryTextColor)
                        }
                    }
                }
            }
        }
    }
}
