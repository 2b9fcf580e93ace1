/*
 * Lays out a screen as a vertical stack: a header with a top strip, breadcrumb and title, then a
 * body, then an optional animated footer. View composes ViewHeader, ViewBody and ViewFooter in
 * that order inside one column, and the body's weight pushes the footer to the bottom edge. The
 * header sends the view's navigation title to the navigator from LocalNavigator whenever the title
 * changes. In window mode the header's top strip becomes a drag area that moves the window through
 * a DragHandler. Each section gets its text style by providing LocalTextStyle around it.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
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
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.DIVIDER_COLOR
import org.jetbrains.crystal.LocalApplicationWindow
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.fastEnterTransition
import org.jetbrains.crystal.animations.fastExitTransition
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.theme.CrystalTheme as JewelTheme
import org.jetbrains.crystal.decorations.focusableOnClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * Both use the app-wide padding, with the first value applied left and right and the second
 * applied top and bottom.
 */
val DefaultViewContentPaddings = PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)
val DefaultViewFooterPaddings = PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)
/**
 * There is no horizontal inset, so a delimiter spans the full width, with 2.5 units of space above
 * and below it.
 */
val ViewDelimiterDefaultPadding = PaddingValues(0.unit, 2.5.unit)

/**
 * The footer is composed only when footerContent is non-null, and footerVisible then drives its
 * enter and exit animation. onFooterAnimationEnd is passed on as the animation's end callback.
 */
@Composable
fun View(
    viewTitle: ViewTitle,
    footerModifier: Modifier = Modifier,
    footerVisible: Boolean = true,
    footerPaddings: PaddingValues = DefaultViewFooterPaddings,
    footerContent: (@Composable () -> Unit)? = null,
    onFooterAnimationEnd: ((visible: Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = DefaultViewContentPaddings,
    contentScrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        Modifier.focusableOnClick(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ViewHeader(viewTitle)
        // weight(1f) gives the body all the height the header and footer leave free.
        // contentScrollable chooses between a scrolling column and a fixed one.
        ViewBody(contentPaddings, modifier = Modifier.weight(1f), contentScrollable, content)
        if (footerContent != null) {
            // footerPaddings are appended after the caller's footerModifier, so they apply inside
            // whatever that modifier already sets.
            ViewFooter(footerModifier.padding(footerPaddings), footerVisible, onFooterAnimationEnd, footerContent)
        }
    }
}

@Composable
fun ViewTopSpacer(color: Color = HEADER_BACKGROUND) {
    val settingsManager = LocalSettingsManager.current
    // Collecting the settings as state makes the spacer recompose when window mode is toggled.
    val settings by settingsManager.settings.collectAsState()
    val modifier = Modifier
        .background(color)
        .height(APP_VERTICAL_PADDING)
        .fillMaxWidth()
    // In window mode (except on Linux) the top strip is used to drag the window.
    if(settings.ui.windowMode && !OS.isLinux()) {
        WindowDraggableArea(modifier)
    } else {
        Spacer(modifier = modifier)
    }
}


@Composable
fun WindowDraggableArea(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {},
) {
    val window = LocalApplicationWindow.current.window
    // When no window is available, the content is shown with no drag handling at all.
    if (window != null) {
        // remember reuses one handler across recompositions instead of creating a new one each
        // time.
        val handler = remember { DragHandler(window) }
        // Keying pointerInput on Unit starts the gesture loop once, so recomposition does not
        // restart it.
        Box(modifier = modifier.pointerInput(Unit, {
            awaitPointerEventScope {
                dragWindow(handler)
            }
        })) {
            content.invoke()
        }
    } else {
        content.invoke()
    }
}

@Composable
fun ViewHeader(viewTitle: ViewTitle) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Keyed on viewTitle, the effect runs on first composition and again only when a different
    // title is passed.
    LaunchedEffect(viewTitle) {
        navigator.setCurrentScreenTitle(viewTitle.navigationTitle)
    }

    JewelTheme(jewel = true) {
        Column {
            ViewTopSpacer()
            Column(
                Modifier.background(color = HEADER_BACKGROUND)
            ) {
                // The breadcrumb uses body2 as its default text style, and the title below uses
                // h1.
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                    viewHeaderBreadcrumb(navigator, i18n)
                }
                Spacer(Modifier.height(1.unit))
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.h1) {
                    viewHeaderTitle(viewTitle, i18n)
                }
            }
        }
    }
}

@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    onAnimationEnd: ((visible: Boolean) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    FastFadeInOut(
        visible,
        enterTransition = fastEnterTransition + slideIn(
            defaultTween()
        ) {
            // The offset equals the footer's full height on the y axis. The footer therefore
            // slides up from just below its place on entry and back down on exit, while also
            // fading.
            IntOffset(0, it.height)
        },
        exitTransition = fastExitTransition + slideOut(
            defaultTween()
        ) {
            IntOffset(0, it.height)
        },
        onAnimationEnd = onAnimationEnd
    ) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
            viewFooterContent(
                modifier = modifier,
                content = content
            )
        }
    }
}

@Composable
fun ViewBody(
    paddingValues: PaddingValues,
    modifier: Modifier = Modifier,
    contentScrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // The scrollable variant passes the padding as contentPadding. The fixed variant applies it as
    // a modifier around the column.
    if (contentScrollable) {
        ScrollableColumn(
            modifier = modifier,
            contentPadding = paddingValues,
            content = content
        )
    } else {
        Column(
            modifier = modifier.padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

@Composable
fun ViewDelimiter(
    padding: PaddingValues = ViewDelimiterDefaultPadding
) {
    // The colour is read from the DIVIDER_COLOR composition local at composition time.
    Divider(
        Modifier
            .padding(padding),
        color = DIVIDER_COLOR.current
    )
}
