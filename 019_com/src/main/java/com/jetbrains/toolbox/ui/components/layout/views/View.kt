/*
 * Builds Compose screen scaffolding. Each screen is a column with a header, a body weighted to
 * fill the remaining height, and an optional animated footer. View and IslandView assemble these
 * pieces directly. The Gateway variants reuse View or ViewBody and also install screen background
 * colors through BackgroundColorsEffect, which writes into the shared LocalBackgroundColors holder
 * and restores the earlier value when the screen leaves composition. Wide mode, read from
 * LocalWideMode, decides whether back links, the main header and the top spacer appear.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import com.jetbrains.toolbox.ui.components.layout.ViewTitle

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOut
import androidx.compose.animation.slideOutVertically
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.theme.BackgroundColors
import com.jetbrains.toolbox.theme.UnknownBackgroundColors
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.components.fromPluginColors
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.desktop.window.NativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.window.forwardPointerEventsToNative
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

import org.jetbrains.crystal.Island
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.fastEnterTransition
import org.jetbrains.crystal.animations.fastExitTransition
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * There is no top padding, so the content starts right under the header; the sides and bottom get
 * 1 unit each.
 */
val DefaultViewContentPaddings = PaddingValues(start = 1.unit, end = 1.unit, bottom = 1.unit)
val DefaultViewFooterPaddings = PaddingValues(APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)
/**
 * These are horizontal and vertical values: 0 units at the sides and 2.5 units above and below the
 * divider.
 */
val ViewSeparatorDefaultPadding = PaddingValues(0.unit, 2.5.unit)

/**
 * This is the default footer padding for GatewayView only, 1 unit on every side.
 */
private val GatewayViewFooterPaddings = PaddingValues(1.unit, 1.unit)

/**
 * Lays out a standard screen: the header with an optional back link, then the padded body, then
 * the footer if footerContent is given.
 */
@Composable
fun View(
    viewTitle: ViewTitle,
    modifier: Modifier = Modifier,
    footerModifier: Modifier = Modifier,
    footerVisible: Boolean = true,
    footerPaddings: PaddingValues = DefaultViewFooterPaddings,
    footerContent: (@Composable () -> Unit)? = null,
    onFooterAnimationEnd: ((Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = DefaultViewContentPaddings,
    content: @Composable ColumnScope.() -> Unit,
) {
    val navigator = LocalNavigator.current
    // Collecting the navigator's current screen as state makes this recompose when the screen
    // changes, so the back link appears or disappears with allowNavigation.
    val screen by navigator.current.collectAsState()
    val wideModeOn = LocalWideMode.current

    Column(
        modifier.focusClearer(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // the back link is only offered when the screen allows navigation and wide mode is off
        ViewHeader(
            title = viewTitle,
            backLink = if (screen.allowNavigation && wideModeOn.not()) {
                { BackLink() }
            } else null,
        )

        // weight(1f) gives the body all height left over after the header and footer, which keeps
        // the footer pinned to the bottom of the column.
        ViewBody(
            contentPaddings,
            Modifier.weight(1f),
            content
        )

        // With no footerContent the footer is not composed at all; with it, footerVisible only
        // animates it in and out.
        if (footerContent != null) {
            ViewFooter(
                footerModifier.padding(footerPaddings),
                visible = footerVisible,
                onAnimationEnd = onFooterAnimationEnd,
                content = footerContent
            )
        }
    }


}

/**
 * Shows the body and footer inside one island below the header; the caller chooses the back link
 * and can pass null to hide it.
 */
@Composable
fun IslandView(
    viewTitle: ViewTitle,
    backLink: (@Composable () -> Unit)? = { BackLink() },
    footerVisible: Boolean = true,
    footerContent: (@Composable () -> Unit)? = null,
    onFooterAnimationEnd: ((Boolean) -> Unit)? = null,
    islandPaddings: PaddingValues = DefaultViewContentPaddings,
    content: @Composable () -> Unit,
) {
    Column(
        Modifier.focusClearer(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ViewHeader(
            title = viewTitle,
            backLink = backLink,
        )
        // The footer is passed as the trailing lambda, so it is drawn inside the island under the
        // content, not below the island.
        IslandViewBody(
            Modifier.padding(islandPaddings).weight(1f),
            content
        ) {
            // This is called even when footerContent is null, because IslandViewFooter keeps
            // itself hidden in that case.
            IslandViewFooter(
                visible = footerVisible,
                onAnimationEnd = onFooterAnimationEnd,
                content = footerContent
            )
        }
    }
}

@Composable
fun IslandViewBody(
    modifier: Modifier,
    content: @Composable () -> Unit,
    footer: @Composable () -> Unit
) {
    // Zero inner padding makes the island hug its content; spacing comes from the modifier the
    // caller passes in.
    Island(modifier, PaddingValues()) {
        IslandViewBodyLayout(content, footer)
    }
}

@Composable
fun IslandViewBodyLayout(
    content: @Composable () -> Unit,
    footer: @Composable () -> Unit
) {
    Column {
        // weight(1f) pushes the footer to the island's bottom edge, and animateContentSize smooths
        // changes in the content's height.
        Box(Modifier.animateContentSize().weight(1f)) {
            content()
        }

        footer()
    }
}

@Composable
fun IslandViewFooter(
    modifier: Modifier? = Modifier,
    visible: Boolean = true,
    delimeterPaddings: PaddingValues? = PaddingValues(2.5.unit, 0.dp),
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues? = PaddingValues(2.5.unit),
    content: (@Composable () -> Unit)? = null,
) {
    // The lambda returns the full height, so the footer slides up from one footer-height below
    // while expanding and fading in, all with the same easing.
    val enter = slideInVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
            expandVertically(fastTween(easing = FastOutLinearInEasing)) +
            fadeIn(fastTween(easing = FastOutLinearInEasing))

    val exit = slideOutVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
            shrinkVertically(fastTween(easing = FastOutLinearInEasing)) +
            fadeOut(fastTween(easing = FastOutLinearInEasing))

    // The footer shows only when content exists and visible is true; with content null it stays
    // hidden whatever visible says.
    FastFadeInOut(content != null && visible, enterTransition = enter, exitTransition = exit, onAnimationEnd = onAnimationEnd) {
        // The visibility test above is an expression the compiler cannot narrow, so this check is
        // what lets content be passed on as non-null.
        if (content != null) {
            // Footer text defaults to the body2 typography unless the content overrides it.
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                IslandViewFooterContent(
                    modifier = modifier,
                    delimeterPaddings = delimeterPaddings,
                    contentPaddings = contentPaddings,
                    content = content,
                )
            }
        }
    }
}

/**
 * Animated footer used by View; it slides vertically by its own height while fading.
 */
@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    delimeterPaddings: PaddingValues? = PaddingValues(0.dp, 0.dp),
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // IntOffset(0, it.height) moves the footer down by its full measured height, for example 48 px
    // for a 48 px footer, so it slides off the bottom on exit.
    FastFadeInOut(
        visible,
        enterTransition = fastEnterTransition + slideIn(defaultTween()) { IntOffset(0, it.height) },
        exitTransition = fastExitTransition + slideOut(defaultTween()) { IntOffset(0, it.height) },
        onAnimationEnd = onAnimationEnd
    ) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
            ViewFooterContent(delimeterPaddings, modifier, content)
        }
    }
}

/**
 * Horizontal divider in the secondary border color; by default it has 2.5 units of space above and
 * below.
 */
@Composable
fun ViewSeparator(padding: PaddingValues = ViewSeparatorDefaultPadding) {
    Divider(
        modifier = Modifier.padding(padding),
        color = CrystalPalette.General.secondaryBorder.current,
    )
}

@Composable
fun BackgroundColorsEffect(backgroundColors: BackgroundColors){
    // When gradients are off, no effect is registered, so the shared colors are neither changed
    // nor restored.
    if(!LocalUseBackgroundGradients.current) return

    val localBackgroundColors = LocalBackgroundColors.current
    // The Unit key runs this once per entry into composition; a new backgroundColors argument
    // while the screen stays composed is not applied.
    DisposableEffect(Unit){
        // Saving the old value lets screens stack. If the holder held P and this screen sets X,
        // disposing it puts P back for the screen underneath.
        val previousColor = localBackgroundColors.value
        localBackgroundColors.value = backgroundColors.fromPluginColors()
        onDispose {
            localBackgroundColors.value = previousColor
        }
    }
}

/**
 * Same layout as View, but with a tighter default footer padding and screen-specific background
 * colors.
 */
@Composable
fun GatewayView(
    viewTitle: ViewTitle,
    modifier: Modifier = Modifier,
    backgroundColors: BackgroundColors,
    footerModifier: Modifier = Modifier,
    footerVisible: Boolean = true,
    footerPaddings: PaddingValues = GatewayViewFooterPaddings,
    footerContent: (@Composable () -> Unit)? = null,
    onFooterAnimationEnd: ((Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = DefaultViewContentPaddings,
    content: @Composable ColumnScope.() -> Unit,
) {
    View(viewTitle, modifier, footerModifier, footerVisible, footerPaddings, footerContent, onFooterAnimationEnd, contentPaddings, content)
    // This emits no UI; it only swaps the shared background colors for the lifetime of this
    // composable.
    BackgroundColorsEffect(backgroundColors = backgroundColors)
}

/**
 * Screen layout with MainHeader in place of ViewHeader, which also applies its title effect and
 * background colors.
 */
@Composable
fun GatewayViewWithMainHeader(
    viewTitle: ViewTitle,
    selfUpdates: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    backgroundColors: BackgroundColors,
    contentPaddings: PaddingValues = DefaultViewContentPaddings,
    content: @Composable ColumnScope.() -> Unit
) {
    val wideMode = LocalWideMode.current
    Column {
        // the main header is only shown outside wide mode
        if (wideMode.not()) {
            MainHeader(selfUpdates, providerSelectorViewModel)
        }

        // As in View, weight(1f) lets the body fill the column below the optional main header.
        ViewBody(
            contentPaddings,
            Modifier.weight(1f),
            content
        )
    }
    ScreenTitleEffect(viewTitle)
    BackgroundColorsEffect(backgroundColors = backgroundColors)
}

/**
 * Body and background colors with no header or footer; the default is UnknownBackgroundColors.
 */
@Composable
fun GatewayViewHeadless(
    backgroundColors: BackgroundColors = UnknownBackgroundColors,
    contentPaddings: PaddingValues = PaddingValues(1.unit),
    content: @Composable ColumnScope.() -> Unit,
) {

    // No weight modifier is passed here, so the body is sized by its parent and content rather
    // than stretched within a column.
    ViewBody(
        contentPaddings,
        content = content
    )

    BackgroundColorsEffect(backgroundColors = backgroundColors)

}

/**
 * Wraps content in a padded column; any weight in the caller's modifier applies to the column
 * including its padding.
 */
@Composable
fun ViewBody(
    paddingValues: PaddingValues,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding is chained after the caller's modifier, so it is inner padding inside whatever size
    // that modifier sets.
    Column(modifier.padding(paddingValues)) {
        content()
    }
}

/**
 * Top spacer standing in for the native window header area; not shown in wide mode.
 * Acts as a draggable area when a native window header bridge is available.
 */
@Composable
fun ViewTopSpacer() {
    val isWideModeOn = LocalWideMode.current

    if (isWideModeOn.not()) {
        val bridge = LocalNativeWindowHeaderBridge.current
        // A bridge reporting height 28 gives 28.dp; without a bridge the spacer falls back to
        // APP_VERTICAL_PADDING.
        val spacerHeight = bridge?.height?.dp ?: APP_VERTICAL_PADDING

        val spacerModifier = Modifier
            .background(
                color = Color.Transparent
            )
            .height(spacerHeight)
            .fillMaxWidth()

        // With a bridge, the reserved strip also passes pointer input to the native window header,
        // for example to drag the window.
        if (bridge != null) {
            NativeWindowDraggableArea(
                nativeHeaderBridge = bridge,
                modifier = spacerModifier
            )
        } else {
            Spacer(spacerModifier)
        }
    }

}

/**
 * An empty box whose only job is to cover its modifier's area and forward pointer events there to
 * the native header bridge.
 */
@Composable
fun NativeWindowDraggableArea(
    nativeHeaderBridge: NativeWindowHeaderBridge,
    modifier: Modifier = Modifier,
) {
    Box(modifier.forwardPointerEventsToNative(nativeHeaderBridge)) {
    }
}
