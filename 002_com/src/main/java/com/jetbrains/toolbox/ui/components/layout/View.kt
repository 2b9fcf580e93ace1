/*
 * Builds the standard screen layout: View stacks a header, a weighted body and an optional
 * animated footer in one column, while GatewayViewHeadless draws only the body and pushes its
 * background colors into shared state. The header sends its navigation title to the navigator and
 * draws a top strip that becomes a window drag area in window mode off Linux. It then applies
 * theme and text styles before drawing its navigation and title parts. Most pieces read
 * LocalGatewayIntegration and switch to transparent backgrounds and inherited colors when it is
 * set. The editable title keeps its own edit and text state and reports a changed name when focus
 * leaves the field.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.material.Text

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.GATEWAY_DELIMITER_COLOR
import com.jetbrains.toolbox.ui.HEADER_BACKGROUND
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalThemeManager
import com.jetbrains.toolbox.ui.LocalShowBackgroundEffects as LocalUseBackgroundEffects
import org.jetbrains.crystal.theme.CrystalTheme as UiTheme
import com.jetbrains.toolbox.ui.asComposeColor
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import kotlinx.coroutines.delay

import org.jetbrains.crystal.DIVIDER_COLOR
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.fastEnterTransition
import org.jetbrains.crystal.animations.fastExitTransition
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.AlignableByBaseline

/**
 * PaddingValues(horizontal, vertical) form: both defaults put APP_HORIZONTAL_PADDING left and
 * right and APP_VERTICAL_PADDING top and bottom.
 */
val DefaultViewContentPaddings = PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)
val DefaultViewFooterPaddings = PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)

@Composable
fun View(
    viewTitle: ViewTitle,
    footerModifier: Modifier = Modifier,
    footerVisible: Boolean = true,
    footerPaddings: PaddingValues = DefaultViewFooterPaddings,
    footerContent: (@Composable () -> Unit)? = null,
    onFooterAnimationEnd: ((isVisible: Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = DefaultViewContentPaddings,
    contentScrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier.focusClearer(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ViewHeader(viewTitle)
        // weight(1f) gives the body all height left after the header and footer are measured,
        // which pushes the footer to the bottom of the column.
        ViewBody(contentPaddings, Modifier.weight(1f), contentScrollable, content)
        // With no footer content, footerModifier, footerVisible, footerPaddings and
        // onFooterAnimationEnd have no effect.
        if (footerContent != null) {
            // The paddings go on the modifier handed inside the footer, so they move with the fade
            // and slide animation rather than staying around it.
            ViewFooter(
                modifier = footerModifier.padding(footerPaddings),
                visible = footerVisible,
                onAnimationEnd = onFooterAnimationEnd,
                content = footerContent
            )
        }
    }
}

/**
 * Copies the given BackgroundColors into the shared LocalBackgroundColors state while this
 * composable is in the composition, and calls onDisposeBackgroundColors when it leaves.
 */
@Composable
private fun BackgroundColorsEffect(
    backgroundColors: BackgroundColors
) {
    // Returning before DisposableEffect registers no effect, so in this case neither the colors
    // nor onDispose run.
    if (!LocalUseBackgroundEffects.current) return
    val backgroundColorState = LocalBackgroundColors.current
    // The Unit key runs the effect once per entry into the composition, so later changes to
    // backgroundColors are not pushed until the effect is recreated.
    DisposableEffect(Unit) {
        backgroundColorState.value = com.jetbrains.toolbox.ui.components.BackgroundColors(
            start = backgroundColors.start.asComposeColor(),
            top = backgroundColors.top.asComposeColor(),
            end = backgroundColors.end.asComposeColor()
        )
        onDispose {
            backgroundColorState.onDisposeBackgroundColors()
        }
    }
}

/**
 * Body-only variant with no header or footer and no title sent to the navigator; by default it
 * does not scroll and pads by 1.unit on all sides.
 */
@Composable
fun GatewayViewHeadless(
    backgroundColors: BackgroundColors = unknownBackgroundColors,
    contentPaddings: PaddingValues = PaddingValues(1.unit),
    contentScrollable: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(Modifier) {
        ViewBody(contentPaddings, Modifier.weight(1f), contentScrollable, content)
    }
    // Emits no layout of its own; it sits beside the column only to apply the colors as a side
    // effect.
    BackgroundColorsEffect(backgroundColors = backgroundColors)
}

@Composable
fun ViewTopSpacer(color: Color = HEADER_BACKGROUND) {
    // Collected as state, so toggling windowMode recomposes and swaps between the drag area and a
    // plain spacer.
    val settings by LocalSettingsManager.current.settings.collectAsState()
    val gatewayIntegration = LocalGatewayIntegration.current

    // Under LocalGatewayIntegration the strip is transparent, so whatever lies behind the view
    // shows through.
    val heightModifier = Modifier
        .background(if (gatewayIntegration) Color.Transparent else color)
        .height(APP_VERTICAL_PADDING)
        .fillMaxWidth()
    // On Linux, or outside window mode, the strip is a plain Spacer with the same background,
    // height and width.
    if (settings.ui.windowMode && !OS.isLinux()) WindowDraggableArea(heightModifier) else Spacer(heightModifier)
}

@Composable
fun WindowDraggableArea(modifier: Modifier = Modifier, content: @Composable () -> Unit = {}) {
    // When there is no window, content is drawn without a wrapper and the modifier is not applied.
    val window = LocalApplicationWindow.current.window

    if (window != null) {
        // remember keeps one DragHandler across recompositions instead of creating one per frame.
        val handler = remember { DragHandler(window) }
        // pointerInput(Unit) starts this pointer loop once and does not restart it on
        // recomposition; windowDraggableAreaPointerHandler runs with the remembered handler inside
        // it.
        Box(modifier.pointerInput(Unit) {
            awaitPointerEventScope { windowDraggableAreaPointerHandler(handler) }
        }) { content() }
    } else content()
}

@Composable
private fun ScreenTitleEffect(viewTitle: ViewTitle) {
    val navigator = LocalNavigator.current
    // Keyed on viewTitle: the navigator title is set on first composition and again only when a
    // non-equal ViewTitle is passed.
    LaunchedEffect(viewTitle) {
        navigator.setCurrentScreenTitle(viewTitle.navigationTitle)
    }
}

@Composable
fun ViewHeader(viewTitle: ViewTitle) {
    val themeManager = LocalThemeManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    ScreenTitleEffect(viewTitle)

    val gatewayIntegration = LocalGatewayIntegration.current
    val isDarkTheme by themeManager.isDarkTheme().collectAsState()

    // Outside LocalGatewayIntegration the header is always dark-themed; with it, the header
    // follows isDarkTheme. Example: integration off with a light theme gives true, integration on
    // with a light theme gives false.
    UiTheme(isDarkTheme = !gatewayIntegration || isDarkTheme) {
        Column(Modifier) {
            ViewTopSpacer()

            Column(
                modifier = Modifier.background(if (gatewayIntegration) Color.Transparent else HEADER_BACKGROUND)
            ) {
                // The navigation row gets body2 and the title gets h1 through LocalTextStyle, so
                // text inside them inherits those styles unless it sets its own.
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                    ViewHeaderNavigationContent(navigator, i18n)
                }
                Spacer(Modifier.height(1.unit))
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h1) {
                    ViewHeaderTitleContent(viewTitle, i18n, gatewayIntegration)
                }
            }
        }
    }
}

@Composable
private fun EditableViewHeaderContent(
    text: String,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit
) {
    // The four states are remembered without keys, so textFieldValue starts from the first text;
    // within this function it is reset from text only when edit mode ends with an empty field.
    val textFieldFocusRequester = remember { FocusRequester() }
    val isEditButtonVisible = remember { mutableStateOf(false) }
    val isEditMode = remember { mutableStateOf(false) }
    val textFieldValue = remember { mutableStateOf(TextFieldValue(text)) }
    val gatewayIntegration = LocalGatewayIntegration.current

    // Under LocalGatewayIntegration the field uses the ambient content color at the ambient alpha;
    // otherwise it uses white, matching ReadOnlyViewHeaderContent.
    val color = when {
        gatewayIntegration -> LocalContentColor.current.copy(LocalContentAlpha.current)
        else -> Color.White
    }
    // Hovering anywhere over the full-width box shows the edit button, and leaving it hides the
    // button.
    val hoverableModifier = Modifier
        .fillMaxWidth()
        .hoverable(
            onHoverEnter = { isEditButtonVisible.value = true },
            onHoverExit = { isEditButtonVisible.value = false })

    Box(hoverableModifier) {
        HorizontalZebra(gap = 1.unit, modifier = modifier) {

            val onValueChangeFactory: (TextFieldValue) -> Unit = { value ->
                textFieldValue.value = value
            }

            val textFieldModifier = Modifier
                .run { if (textFieldValue.value.text.isEmpty()) width(1.dp) else width(IntrinsicSize.Min) }
                .weight(1f, false)
                .alignByBaseline()
                .focusRequester(textFieldFocusRequester)
                .onFocusChanged { focusState ->
                    // Leaving edit mode: restore the original text if cleared, otherwise report the change
                    if (isEditMode.value && !focusState.isFocused) {
                        isEditMode.value = false
                        // Example with text "Alpha": clearing the field resets it to "Alpha" with
                        // no callback, "Beta" calls onChange("Beta"), and an unchanged "Alpha"
                        // calls nothing.
                        if (textFieldValue.value.text.isEmpty()) {
                            textFieldValue.value = TextFieldValue(text)
                        } else if (textFieldValue.value.text != text) {
                            onChange(textFieldValue.value.text)
                        }
                    }
                }

            // enabled follows isEditMode, so the field takes no focus or typing until edit mode is
            // switched on.
            BasicTextField(
                modifier = textFieldModifier.onPreviewKeyEvent(
                    EditableViewHeaderKeyHandler(
                        textFromViewModel = text,
                        onChange = onChange,
                        isEditMode = isEditMode,
                        textFieldValue = textFieldValue
                    )
                ),
                value = textFieldValue.value,
                onValueChange = onValueChangeFactory,
                enabled = isEditMode.value,
                readOnly = false,
                textStyle = LocalTextStyle.current.copy(color = color),
                cursorBrush = SolidColor(color)
            )
            AlignableByBaseline {
                EditableViewHeaderEditButton(
                    isEditButtonVisible = isEditButtonVisible,
                    color = color,
                    isEditMode = isEditMode,
                    textFieldValue = textFieldValue
                )
            }
        }
    }

    // Restarts each time isEditMode changes. Only the switch to true requests focus, after 150 ms,
    // and switching back before then cancels the pending request along with the old coroutine.
    LaunchedEffect(isEditMode.value) {
        if (isEditMode.value) {
            delay(150)
            textFieldFocusRequester.requestFocus()
        }
    }
}

@Composable
private fun ReadOnlyViewHeaderContent(text: String, modifier: Modifier = Modifier) {
    val gatewayIntegration = LocalGatewayIntegration.current
    // Color.Unspecified lets the title take the ambient content color under
    // LocalGatewayIntegration; otherwise it is white. The viewTitle tag lets tests find it.
    Text(
        text = text,
        modifier = modifier.testTag("viewTitle"),
        color = if (gatewayIntegration) Color.Unspecified else Color.White
    )
}

/**
 * On show the footer fades in and slides up from below; on hide it fades out and slides down. The
 * slide offset is the footer's own full height, and onAnimationEnd is passed through to
 * FastFadeInOut.
 */
@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    onAnimationEnd: ((isVisible: Boolean) -> Unit)? = null,
    content: @Composable () -> Unit
) = FastFadeInOut(
    visible = visible,
    onAnimationEnd = onAnimationEnd,
    enter = fastEnterTransition.plus(
        slideIn(
            defaultTween()
        ) { IntOffset(0, it.height) }
    ),
    exit = fastExitTransition.plus(
        slideOut(
            defaultTween()
        ) { IntOffset(0, it.height) }
    )
) {
    // Footer text defaults to body2 unless the content sets its own style.
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body2,
    ) {
        ViewFooterContent(modifier, content)
    }
}

/**
 * Scrollable bodies pass the paddings to ScrollableColumn as contentPadding. Fixed bodies pad the
 * Column itself after the caller's modifier.
 */
@Composable
fun ViewBody(
    paddingValues: PaddingValues,
    modifier: Modifier = Modifier,
    contentScrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) = if (contentScrollable) {
    ScrollableColumn(
        modifier = modifier,
        contentPadding = paddingValues,
        content = content
    )
} else {

    // Padding follows the caller's modifier, so a body given weight(1f) still fills the remaining
    // height and its children start inset by paddingValues.
    Column(modifier.padding(paddingValues), content = content)
}

/**
 * No horizontal padding, with 2.5.unit above and below the divider.
 */
val ViewDelimiterDefaultPadding = PaddingValues(0.unit, 2.5.unit)

@Composable
fun GatewayAwareViewDelimiter(padding: PaddingValues = ViewDelimiterDefaultPadding) {
    val gatewayIntegration = LocalGatewayIntegration.current
    // Under LocalGatewayIntegration the divider uses GATEWAY_DELIMITER_COLOR, otherwise
    // DIVIDER_COLOR; both are read through current during composition.
    val color = when {
        gatewayIntegration -> GATEWAY_DELIMITER_COLOR.current
        else -> DIVIDER_COLOR.current
    }
    Divider(modifier = Modifier.padding(padding), color = color)
}
