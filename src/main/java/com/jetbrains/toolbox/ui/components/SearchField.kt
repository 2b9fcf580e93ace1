/*
 * A Compose search field that shows only a Search icon button while unfocused and empty, and
 * widens into an underlined text input once focused or holding text. The Search shortcut, the icon
 * button, window activation and unhandled letter or digit keys all go through the activate lambda.
 * activate selects any existing text and requests focus. The caller owns the TextFieldValue, and
 * this code only reports changes through onValueChange. Local state tracks focus, whether a search
 * start has been reported, and whether an edit caused by Ctrl plus a digit should be dropped.
 * claimsCaretKey tells the focus reporter which navigation keys the input keeps for itself.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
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
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.input.reportTextInputFocus
import com.jetbrains.toolbox.ui.navigation.Search
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.hotkeys.UnhandledKeyEventEffect
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SearchField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    onActivated: (FusEnums.UIGenerator) -> Unit = {},
    onSearchStarted: () -> Unit = {}
) {
    val focusManager = LocalFocusManager.current
    val i18n = LocalI18n.current
    // Wrapped in rememberUpdatedState so that lambdas created once, such as the shortcut handler
    // and the unhandled-key handler, read the latest text and selection rather than the value from
    // the first composition.
    val currentValue by rememberUpdatedState(value)
    
    val focusRequester = remember { FocusRequester() }
    // Once logSearchAttempt sets this to true, later calls to it no longer report onSearchStarted.
    var isBeingTypedIn by remember { mutableStateOf(false) }
    var isFocused by remember { mutableStateOf(false) }
    // The preview key handler sets this when a digit is pressed with Ctrl held. BasicTextField's
    // onValueChange reads it and drops the edit that digit would cause. Escape and any other
    // recognised key down clear it.
    var skipValueChange by remember { mutableStateOf(false) }

    // Clearing focus through the focus manager makes onFocusChanged set isFocused to false, which
    // collapses the field if it is empty.
    val blur = remember(focusManager) { { focusManager.clearFocus() } }
    // First, if there is text that is not already fully selected, it reports a select-all, so
    // typing replaces the text; for example "abc" with the caret at 3 becomes selection 0..3.
    // Then, only when unfocused and the field either has text or autofocus is true, it reports the
    // generator and requests focus. Window activation passes autofocus false, so an empty field
    // stays collapsed.
    val activate = remember(currentValue, onValueChange, onActivated) {
        { autofocus: Boolean, generator: FusEnums.UIGenerator ->
            if (currentValue.text.isNotEmpty() && currentValue.selection.length != currentValue.text.length) {
                onValueChange(
                    currentValue.copy(
                        selection = TextRange(start = 0, end = currentValue.text.length)
                    )
                )
            }
            
            if (!isFocused && (currentValue.text.isNotEmpty() || autofocus)) {
                onActivated(generator)
                focusRequester.requestFocus()
            }
        }
    }
    
    // Reports onSearchStarted only on the first call while isBeingTypedIn is false, then sets the
    // flag.
    val logSearchAttempt = remember(onSearchStarted) {
        {
            if (!isBeingTypedIn) {
                onSearchStarted()
                isBeingTypedIn = true
            }
        }
    }

    // Keyed on Unit, so the shortcut subscription is set up once while the field stays in
    // composition. The Search hotkey always autofocuses, even when the field is empty.
    DisposableShortcutSubscription(Unit) {
        addShortcut(Search) {
            activate(true, FusEnums.UIGenerator.HOTKEY)
        }
    }

    val windowDescriptor = LocalWindowDescriptor.current
    // The block runs with the window's visibility and focus. When both are true, existing text is
    // reselected and focused, but an empty field is not expanded.
    DatabaseEffect(
        windowDescriptor.isVisible,
        windowDescriptor.isFocused
    ) { isVisible, isFocused ->
        if (isVisible && isFocused) {
            activate(false, FusEnums.UIGenerator.WINDOW_ACTIVATION)
        }
    }

    // A letter or digit typed while the field is unfocused, with no Ctrl or Meta held, starts a
    // Search. That character becomes the whole value, the caret sits after it, and the event is
    // consumed.
    UnhandledKeyEventEffect { keyEvent ->
        val event = keyEvent.awtEventOrNull ?: return@UnhandledKeyEventEffect false
        
        val hasModifiers = event.isMetaDown || event.isControlDown
        if (!isFocused && !hasModifiers && event.keyChar.isLetterOrDigit()) {
            logSearchAttempt()
            // activate may first report a select-all of the old text. The onValueChange on the
            // next line then replaces the whole value with the typed character, so the old text is
            // dropped.
            activate(true, FusEnums.UIGenerator.USER_INPUT)
            onValueChange(TextFieldValue(event.keyChar.toString(), selection = TextRange(1)))
            return@UnhandledKeyEventEffect true
        }
        
        return@UnhandledKeyEventEffect false
    }

    // When the field is unfocused and empty, it collapses to width 0 and only the Search icon
    // button is shown.
    val isInputContent = isFocused || currentValue.text.isNotEmpty()
    // The width moves between 144 dp and 0. Because the Box aligns to CenterEnd, the input grows
    // leftward from the right edge.
    val width by animateIntAsState(
        if (isInputContent) 144 else 0,
        animationSpec = fastTween()
    )
    // The placeholder and underline fade to alpha 0 as the field collapses, so they vanish
    // together with the shrinking width.
    val placeholderAlpha by animateFloatAsState(
        if (isInputContent) CrystalPalette.General.tertiaryText.current.alpha else 0.0f,
        animationSpec = fastTween()
    )
    val hoverAlpha by animateFloatAsState(
        if (isInputContent) CrystalPalette.General.primaryBorder.current.alpha else 0.0f,
        animationSpec = fastTween()
    )

    // The same label serves as placeholder text, tooltip title and content description for both
    // search icons.
    val actualPlaceholder = placeholder ?: i18n.tr("Search")

    val cursorColor = CrystalPalette.General.primaryText.current
    val placeholderColor = CrystalPalette.General.tertiaryText.current.copy(alpha = placeholderAlpha)
    val underlineColor = CrystalPalette.General.primaryBorder.current.copy(alpha = hoverAlpha)
    val text = MaterialTheme.typography.body1

    Box(
        modifier = Modifier.height(defaultTabHeight).then(modifier),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The icon button is shown only while there is no input content, so it never overlaps the
        // expanded text row.
        FastFadeInOut(!isInputContent) {
            TooltipArea(
                tooltip = {
                    RichTooltip {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(actualPlaceholder, modifier = Modifier.alignByBaseline().padding(end = 1.unit))
                            // The tooltip pairs the label with the formatted Search hotkey, so the
                            // user learns the shortcut.
                            SecondaryText(Hotkey.format(Search), modifier = Modifier.alignByBaseline())
                        }
                    }
                }
            ) {
                IconButton(
                    GenericImageKeys.Search,
                    size = 3.unit,
                    imageSize = 2.unit,
                    contentDescription = actualPlaceholder
                ) {
                    // A click always passes autofocus true, so an empty field still expands and
                    // takes focus.
                    activate(true, FusEnums.UIGenerator.MOUSE)
                }
            }
        }
        Row(
            modifier = Modifier.width(width.dp).height(defaultTabHeight).drawBehind {
                // The underline sits 5 px above the row's bottom; with a 30 px height it is drawn
                // at y = 25, spanning the full current width.
                val lineY = size.height - 5
                drawLine(
                    color = underlineColor,
                    start = Offset(0.0f, lineY),
                    end = Offset(size.width, lineY),
                    strokeWidth = 1.dp.toPx()
                )
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            HSpacer(0.25.unit)
            Icon(GenericImageKeys.Search, actualPlaceholder, size = 2.unit, tint = placeholderColor)
            HSpacer(0.5.unit)
            // weight(1f) gives the text area whatever width is left after the spacers, the leading
            // icon and the clear button.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                BasicTextField(
                    value,
                    onValueChange = { newValue ->
                        if (!skipValueChange) {
                            // Only an empty-to-non-empty change counts as starting a Search; edits
                            // to existing text do not.
                            if (value.text.isEmpty() && newValue.text.isNotEmpty()) {
                                logSearchAttempt()
                            }
                            // Equal values are not forwarded, so the caller only sees real edits.
                            if (value != newValue) {
                                onValueChange(newValue)
                            }
                        }
                    },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Text)
                        .onFocusChanged { isFocused = it.isFocused }
                        .reportTextInputFocus { key -> claimsCaretKey(currentValue, key) }
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown) {
                                // Keys are compared by native key code, so the digit check covers
                                // the contiguous code range from Zero to Nine.
                                val keyCode = keyEvent.key.nativeKeyCode
                                if (keyCode == Key.Escape.nativeKeyCode) {
                                    // Escape leaves focus, resets the skip flag and empties the
                                    // value. Returning true consumes the key so nothing else
                                    // handles it.
                                    blur()
                                    skipValueChange = false
                                    onValueChange(TextFieldValue(""))
                                    true
                                } else if (keyCode in Key.Zero.nativeKeyCode..Key.Nine.nativeKeyCode) {
                                    // Ctrl+digit is a shortcut, so the digit must not reach the text
                                    skipValueChange = keyEvent.isCtrlPressed
                                    false
                                } else if (keyCode == Key.Unknown.nativeKeyCode) {
                                    // A key with an unknown code leaves skipValueChange untouched,
                                    // so a pending Ctrl+digit skip is not cancelled by it.
                                    false
                                } else {
                                    // Any other recognised key turns edits back on.
                                    skipValueChange = false
                                    false
                                }
                            } else {
                                // Key-up and other event types are never consumed.
                                false
                            }
                        },
                    textStyle = text.copy(color = cursorColor),
                    singleLine = true,
                    cursorBrush = SolidColor(cursorColor),
                    decorationBox = { innerTextField ->
                        val showPlaceholder = value.text.isEmpty()
                        if (showPlaceholder) {
                            // Drawn before innerTextField, so the caret and typed text lie over
                            // it. It uses the fading placeholder colour.
                            Text(actualPlaceholder, color = placeholderColor, style = text)
                        }
                        innerTextField()
                    }
                )
            }
            // The clear button, with its leading spacer, is composed only while there is text.
            var hasText = value.text.isNotEmpty()
            if (hasText) {
                HSpacer(0.5.unit)
                TooltipArea(
                    tooltip = {
                        RichTooltip {
                            Row(verticalAlignment = Alignment.Top) {
                                Text(i18n.tr("Clear"), modifier = Modifier.alignByBaseline().padding(end = 1.unit))
                                // The tooltip advertises Escape because the preview key handler
                                // also clears the text on Escape.
                                SecondaryText(Hotkey.format(Hotkey(InputKey.Escape)), modifier = Modifier.alignByBaseline())
                            }
                        }
                    }
                ) {
                    IconButton(
                        GenericImageKeys.Close,
                        size = 3.unit,
                        imageSize = 2.unit,
                        contentDescription = "Clear",
                        tint = placeholderColor
                    ) {
                        // Unlike Escape, this empties the value but keeps focus, so the field
                        // stays expanded while focused.
                        onValueChange(TextFieldValue(""))
                    }
                }
            }
        }
    }
}

/**
 * Returns true when the text input should keep a caret-moving key rather than let it go elsewhere.
 * Home and End are always claimed. Up is claimed only with a non-empty selection or a caret past
 * the start; Down only with a non-empty selection or a caret before the end. For "abc" with the
 * caret at 0, Up gives false and Down gives true; at 3 the results are reversed.
 */
fun claimsCaretKey(value: TextFieldValue, key: Key): Boolean {
    val selection = value.selection
    if (key == Key.MoveHome || key == Key.MoveEnd) {
        return true
    } else if (key == Key.DirectionUp) {
        return !selection.collapsed || selection.min > 0
    } else if (key == Key.DirectionDown) {
        return !selection.collapsed || selection.max < value.text.length
    }
    return false
}
