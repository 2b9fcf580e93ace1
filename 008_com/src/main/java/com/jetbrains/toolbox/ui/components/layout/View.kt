/*
 * Builds the standard screen layout: a header with navigation and title, a body that may scroll,
 * and an optional animated footer. View stacks ViewHeader, ViewBody and ViewFooter in a Column and
 * gives the body weight 1, so the header and footer keep their natural height. Header styling
 * reads the settings flow. In gateway mode backgrounds turn transparent and the theme follows the
 * dark-theme flow; otherwise the header always uses the dark theme. ViewHeader also sends the
 * view's navigation title to the navigator, and the top strip becomes a window drag area in window
 * mode except on Linux.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.HEADER_BACKGROUND
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalThemeManager
import org.jetbrains.crystal.theme.CrystalTheme as UiTheme
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.DIVIDER_COLOR
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.fastEnterTransition
import org.jetbrains.crystal.animations.fastExitTransition
import org.jetbrains.crystal.decorations.focusableOnClick
import org.jetbrains.crystal.geometry.unit

val DefaultViewContentPaddings = PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)

val DefaultViewFooterPaddings = PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)

private val GatewayViewContentPaddings = PaddingValues(1.unit, 1.5.unit, 1.unit, 1.unit)
private val GatewayViewFooterPaddings = PaddingValues(1.unit, 1.unit)

/**
 * Default delimiter has no horizontal padding and 2.5 units above and below.
 */
val ViewDelimiterDefaultPadding = PaddingValues(0.unit, 2.5.unit)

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
    Column(Modifier.focusableOnClick()) {
        ViewHeader(viewTitle)
        // Weight 1 gives the body all height left after the header and footer, which keeps the
        // footer pinned to the bottom.
        ViewBody(contentPaddings, Modifier.weight(1f), contentScrollable, content = content)
        // The footer is composed only when content is supplied; footerVisible then animates it in
        // or out.
        if (footerContent != null) {
            // Padding is appended after the caller's modifier, so it sits inside whatever the
            // caller's modifiers draw, such as a background.
            ViewFooter(footerModifier.padding(footerPaddings), footerVisible, onFooterAnimationEnd, content = footerContent)
        }
    }
}

@Composable
fun ViewTopSpacer(color: Color = HEADER_BACKGROUND) {

    val settingsManager = LocalSettingsManager.current
    val settings by settingsManager.settings.collectAsState()

    // In gateway mode the strip is transparent so the surrounding background shows through; it is
    // always APP_VERTICAL_PADDING tall and full width.
    val modifier = Modifier.background(if (settings.internal.gateway) Color.Transparent else color)
            .height(APP_VERTICAL_PADDING).fillMaxWidth()

    // In window mode the strip doubles as a handle for moving the window; on Linux, or outside
    // window mode, it is only empty space.
    if (settings.ui.windowMode && !OS.isLinux) {
        WindowDraggableArea(modifier)
    } else {
        Spacer(modifier)
    }
}

@Composable
fun WindowDraggableArea(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {},
) {
    val composeWindow = LocalApplicationWindow.current.window

    // Without a window there is nothing to drag, so the content is shown with no pointer handling.
    if (composeWindow != null) {
        // Remembering keeps one DragHandler across recompositions, so drag state is not lost
        // mid-gesture.
        val handler = remember { DragHandler(composeWindow) }
        Box(
            modifier.pointerInput(Unit) { awaitPointerEventScope { awaitWindowDrag(handler) } }
        ) {
            content()
        }
    } else {
        content()
    }
}

@Composable
private fun ScreenTitleEffect(viewTitle: ViewTitle) {
    val navigator = LocalNavigator.current
    // Keyed on viewTitle, the effect re-runs only when a ViewTitle that is not equal to the
    // previous one arrives.
    LaunchedEffect(viewTitle) {
        navigator.setCurrentScreenTitle(viewTitle.navigationTitle)
    }
}

@Composable
fun ViewHeader(viewTitle: ViewTitle) {
    val settingsManager = LocalSettingsManager.current
    val themeManager = LocalThemeManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    ScreenTitleEffect(viewTitle)

    val settings = settingsManager.settings.collectAsState()
    val darkTheme by themeManager.isDarkTheme.collectAsState()

    // Gateway mode follows the dark-theme flow; otherwise true is passed, so the header always
    // uses the dark theme.
    UiTheme(if (settings.value.internal.gateway) darkTheme else true) {

        Column(Modifier) {

            ViewTopSpacer()

            Column(Modifier
                    .background(if (settings.value.internal.gateway) Color.Transparent else HEADER_BACKGROUND)) {

                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {

                    ViewHeaderNavigation(navigator, i18n)

                }

                // One unit of vertical gap between the navigation row and the title.
                Spacer(Modifier.height(1.unit))

                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h1) {

                    // The settings State is passed instead of its value, so the title reads
                    // settings itself.
                    ViewHeaderTitle(viewTitle, i18n, settings)

                }
            }
        }
    }
}

@Composable
fun ViewFooter(
        modifier: Modifier = Modifier,
        visible: Boolean = true,
        onAnimationEnd: ((Boolean) -> Unit)? = null,
        content: @Composable () -> Unit
) {
    // Each transition combines a fast fade with a slide by the footer's full height; a footer 48
    // px tall starts 48 px down on enter and ends there on exit.
    FastFadeInOut(visible,
            enter = fastEnterTransition.plus(slideIn(defaultTween()) {
                IntOffset(0, it.height)
            }),
            exit = fastExitTransition.plus(slideOut(defaultTween()) {
                IntOffset(0, it.height)
            }),
            onAnimationEnd = onAnimationEnd
    ) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
            ViewFooterContent(modifier, content)
        }
    }
}

@Composable
fun ViewBody(paddingValues: PaddingValues, modifier: Modifier = Modifier, contentScrollable: Boolean = true, content: @Composable ColumnScope.() -> Unit) =
    when {
        // The scrollable branch hands the padding to ScrollableColumn; the other branch applies it
        // to a plain Column.
        contentScrollable -> ScrollableColumn(modifier, paddingValues, content = content)
        else -> Column(modifier.padding(paddingValues)) {
            content()
        }
    }

@Composable
fun ViewDelimiter(padding: PaddingValues = ViewDelimiterDefaultPadding) {
    Divider(Modifier.padding(padding), color = DIVIDER_COLOR.current)
}
