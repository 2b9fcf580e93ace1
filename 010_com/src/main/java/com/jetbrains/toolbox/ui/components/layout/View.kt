/*
 * Builds a screen from a header, a body and an optional animated footer. View stacks ViewHeader,
 * then ViewBody weighted to take the height that is left, then ViewFooter only when footer content
 * is given. The header and spacer read the settings' gateway flag to choose transparent or
 * HEADER_BACKGROUND backgrounds and the header's theme, and in window mode off Linux the top
 * spacer also drags the window. EditableViewHeaderContent keeps its own edit state: the edit icon
 * or Enter turns editing on, and a delayed focus request puts the cursor in the field.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ui.HEADER_BACKGROUND
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalThemeManager
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.theme.CrystalTheme as UiTheme
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import kotlinx.coroutines.delay

import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.fastEnterTransition
import org.jetbrains.crystal.animations.fastExitTransition
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.AlignableByBaseline
import org.jetbrains.crystal.decorations.focusableOnClick
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.DIVIDER_COLOR

/**
 * Gateway layouts use 1 unit on every side except the top, which gets 1.5 units.
 */
@Suppress("MaxLineLength")
private val GatewayViewContentPaddings = PaddingValues(start = 1.unit, top = 1.5.unit, end = 1.unit, bottom = 1.unit)
private val GatewayViewFooterPaddings = PaddingValues(horizontal = 1.unit, vertical = 1.unit)

/** default content paddings when no other paddings specified */
val DefaultViewContentPaddings = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = APP_VERTICAL_PADDING)

/**
 * Same values as the content defaults; View uses it as footerPaddings when the caller passes none.
 */
val DefaultViewFooterPaddings = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = APP_VERTICAL_PADDING)

/** default delimiter paddings for the line between [View] content elements. */
val ViewDelimiterDefaultPadding: PaddingValues = PaddingValues(
  horizontal = 0.unit,
  vertical = 2.5.unit
)

/**
 * [View] component represents a primary screen content body.
 *
 * [viewTitle] as the name says, provide a view title.
 *
 * [footerContent] from the name it's obvious what does it stands for.
 * Pass `null` if there is no need to show footer.
 *
 * [contentPaddings] paddings for the content block.
 *
 * [contentScrollable] if set, the content will have scroll if an overflow is occurred.
 *
 * [content] a composable lambda for the view body content.
 */
@Composable
fun View(
  viewTitle: ViewTitle,
  footerModifier: Modifier = Modifier,
  footerVisible: Boolean = true,
  footerPaddings: PaddingValues = DefaultViewFooterPaddings,
  footerContent: @Composable (() -> Unit)? = null,
  onFooterAnimationEnd: ((Boolean) -> Unit)? = null,
  contentPaddings: PaddingValues = DefaultViewContentPaddings,
  contentScrollable: Boolean = true,
  content: @Composable ColumnScope.() -> Unit
) {
  Column(
    Modifier.focusableOnClick()
  ) {
    ViewHeader(viewTitle)
    // weight(1F) gives the body all height not used by header and footer, so the footer stays at
    // the bottom and any overflow is handled inside the body.
    ViewBody(contentPaddings, Modifier.weight(1F), contentScrollable, content)
    if (footerContent != null) {
      // The footer padding is applied to the modifier before it reaches ViewFooter, so it sits on
      // the animated Box. footerVisible only drives the fade and slide; a null footerContent
      // leaves the footer out of composition entirely.
      ViewFooter(footerModifier.padding(footerPaddings), footerVisible, onFooterAnimationEnd, footerContent)
    }
  }
}

@Composable
fun ViewTopSpacer(
  color: Color = HEADER_BACKGROUND,
){
  /** In gateway mode the background is transparent so that the outer background stays visible */
  val settings  = LocalSettingsManager.current.settings.collectAsState().value
  val viewTopSpacerModifier = Modifier
    .background(if (settings.internal.gateway) Color.Transparent else color)
    .height(APP_VERTICAL_PADDING)
    .fillMaxWidth()

  // In window mode on a system that is not Linux the spacer doubles as a drag handle; otherwise it
  // is a plain Spacer with the same background and height.
  if (settings.ui.windowMode && !OS.isLinux()) {
    WindowDraggableArea(
      modifier = viewTopSpacerModifier
    )
  } else {
    Spacer(viewTopSpacerModifier)
  }
}

@Composable
fun WindowDraggableArea(
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit = {}
) {
  // With no window available, content is composed directly and the given modifier is not applied
  // at all.
  val window = LocalApplicationWindow.current.window

  if (window != null) {
    // remember creates the DragHandler once for this composition and keeps it across
    // recompositions.
    val handler = remember { DragHandler(window) }
    // The Unit key starts the pointer coroutine once, so recomposition does not restart
    // windowDraggableAreaLoop.
    Box(modifier = modifier.pointerInput(Unit) {
      awaitPointerEventScope {
        windowDraggableAreaLoop(handler)
      }
    }) {
      content()
    }
  } else {
    content()
  }
}


@Composable
private fun ScreenTitleEffect(viewTitle: ViewTitle) {
  val navigator = LocalNavigator.current
  // Keyed on viewTitle, the effect sets the navigator's title on first composition and again
  // whenever a non-equal ViewTitle is passed.
  LaunchedEffect(viewTitle) {
    navigator.setCurrentScreenTitle(viewTitle.navigationTitle)
  }
}

/**
 * [ViewHeader] represents a primary screen content header.
 *
 * [viewTitle] a [ViewTitle] instance.
 */
@Composable
fun ViewHeader(viewTitle: ViewTitle) {
  val settingsManager = LocalSettingsManager.current
  val themeManager = LocalThemeManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  ScreenTitleEffect(viewTitle)
  /** In gateway mode the background is transparent so that the outer background stays visible */
  val settings = settingsManager.settings.collectAsState().value
  val isDarkTheme = themeManager.isDarkTheme().collectAsState().value

  // Outside gateway mode the header theme gets true regardless of the theme manager; only in
  // gateway mode does it follow isDarkTheme.
  UiTheme(if (settings.internal.gateway) isDarkTheme else true) {
    Column {
      ViewTopSpacer()
      Column(
        Modifier
          .background(if (settings.internal.gateway) Color.Transparent else HEADER_BACKGROUND)
      ) {
        // The navigation line uses body2 and the title below it h1, with a 1-unit spacer between
        // them; both are i18n extensions, the first called with the navigator as receiver.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
          with(navigator) {
            i18n.viewHeaderNavigation()
          }
        }
        Spacer(Modifier.height(1.unit))
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h1) {
          i18n.viewHeaderTitle(viewTitle, settings)
        }
      }
    }
  }
}

@Composable
internal fun EditableViewHeaderContent(
  text: String,
  modifier: Modifier = Modifier,
  onChange: (String) -> Unit
) {
  val settingsManager = LocalSettingsManager.current
  val settings = settingsManager.settings.collectAsState().value

  val textFieldFocusRequester: FocusRequester = remember { FocusRequester() }
  var isEditButtonVisible: Boolean by remember { mutableStateOf(false) }
  var isEditMode: Boolean by remember { mutableStateOf(false) }
  // Seeded once from text; because remember has no key, a later change of text does not reset the
  // field, though it still changes what counts as "unchanged" when committing.
  var textFieldValueState by remember { mutableStateOf(TextFieldValue(text)) }
  // In gateway mode the text takes the surrounding content color with the current content alpha;
  // otherwise it is white on the header background.
  val textColor = if (settings.internal.gateway) LocalContentColor.current.copy(alpha = LocalContentAlpha.current) else Color.White

  Box(
    modifier = Modifier.fillMaxWidth().hoverable(
      onEnter = {
        isEditButtonVisible = true
      },
      onExit = {
        isEditButtonVisible = false
      }
    )
  ) {
    HorizontalZebra(
      modifier = modifier,
      paddingBetweenComponents = 1.unit
    ) {
      BasicTextField(
        value = textFieldValueState, onValueChange = { textFieldValueState = it },
        modifier = Modifier
          .let { if (textFieldValueState.text.isEmpty()) it.width(1.dp) else it.width(IntrinsicSize.Min) }
          .weight(1F, false)
          .alignByBaseline()
          .focusRequester(textFieldFocusRequester)
          .onFocusChanged {
            // Fires only when focus leaves during edit mode. With original "Main": an empty field
            // reverts to "Main", "Main 2" calls onChange("Main 2"), and "Main" calls nothing.
            if (isEditMode && !it.isFocused) {
              isEditMode = false
              if (textFieldValueState.text.isEmpty()) {
                textFieldValueState = TextFieldValue(text)
              }
              else if (textFieldValueState.text != text) {
                onChange(textFieldValueState.text)
              }
            }
          }
          .onPreviewKeyEvent {
            // Only the key-up of Enter is handled; every other key event returns false and reaches
            // the field normally.
            if (it.type != KeyEventType.KeyUp || it.key != Key.Enter) return@onPreviewKeyEvent false
            // Ctrl or Meta with Enter commits changed, non-empty text but leaves edit mode as it is,
            // and the event is consumed.
            if (it.isCtrlPressed || it.isMetaPressed) {
              if (textFieldValueState.text.isNotEmpty() && textFieldValueState.text != text) {
                onChange(textFieldValueState.text)
              }
              return@onPreviewKeyEvent true
            }
            // Plain Enter toggles edit mode; when it leaves edit mode, empty text reverts to the
            // original and changed text is committed. The event is always consumed so the field
            // never receives the newline.
            isEditMode = !isEditMode
            if (!isEditMode) {
              if (textFieldValueState.text.isEmpty()) {
                textFieldValueState = TextFieldValue(text)
              }
              else if (textFieldValueState.text != text) {
                onChange(textFieldValueState.text)
              }
            }
            true
          },
        enabled = isEditMode,
        textStyle = LocalTextStyle.current.copy(color = textColor),
        cursorBrush = SolidColor(textColor)
      )
      AlignableByBaseline {
        // The icon appears only while the pointer hovers the row and editing is off.
        if (isEditButtonVisible && !isEditMode) {
          Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            modifier = Modifier.clickable {
              isEditMode = true
              // Selects the whole text, e.g. "abc" gives TextRange(0, 3), so the first keystroke
              // replaces the title.
              textFieldValueState = textFieldValueState.copy(selection = TextRange(0, textFieldValueState.text.length))
            },
            tint = textColor
          )
        }
      }
    }
  }
  // The effect restarts on each change of isEditMode; only a switch to true requests focus, after
  // 150 ms, and switching back within that time cancels the pending request.
  LaunchedEffect(isEditMode) {
    if (isEditMode) {
      delay(150)
      textFieldFocusRequester.requestFocus()
    }
  }
}


@Composable
internal fun ReadOnlyViewHeaderContent(text: String, modifier: Modifier = Modifier) {
  val settingsManager = LocalSettingsManager.current
  val settings = settingsManager.settings.collectAsState().value

  // The "viewTitle" test tag identifies the title; in gateway mode Color.Unspecified lets the text
  // style and content color decide, otherwise it is white.
  Text(
    text,
    modifier = modifier.testTag("viewTitle"),
    color = if (settings.internal.gateway) Color.Unspecified else Color.White
  )
}

@Composable
fun ViewFooter(
  modifier: Modifier = Modifier,
  visible: Boolean = true,
  onAnimationEnd: ((Boolean) -> Unit)? = null,
  content: @Composable () -> Unit
) {
  // On enter the footer slides up from one full own height below its place while fading in; on
  // exit it slides down by its height while fading out. onAnimationEnd is handed straight to
  // FastFadeInOut.
  FastFadeInOut(
    isPresented = visible,
    enterTransition = fastEnterTransition + slideIn(defaultTween()) { IntOffset(0, it.height) },
    exitTransition = fastExitTransition + slideOut(defaultTween()) { IntOffset(0, it.height) },
    onAnimationEnd = onAnimationEnd
  ) {
    // Footer text defaults to body2 unless the content sets its own style.
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
      Box(modifier) {
        content()
      }
    }
  }
}

/**
 * [ViewBody] represents a primary screen content body: a content.
 */
@Composable
fun ViewBody(
  paddingValues: PaddingValues,
  modifier: Modifier = Modifier,
  contentScrollable: Boolean = true,
  content: @Composable ColumnScope.() -> Unit
) {
  // Scrollable bodies pass the padding to ScrollableColumn as contentPadding; the fixed body
  // applies it as an outer padding on a plain Column.
  if (contentScrollable) {
    ScrollableColumn(
      modifier,
      contentPadding = paddingValues,
      content = content
    )
  } else {
    Column(modifier.padding(paddingValues)) {
      content()
    }
  }
}

@Composable
fun ViewDelimiter(padding: PaddingValues = ViewDelimiterDefaultPadding) {
  Divider(
    modifier = Modifier.padding(padding),
    color = DIVIDER_COLOR.current
  )
}
