/*
 * Builds the screen scaffolds used across the app. Each one stacks a header, a body and an
 * optional animated footer, in either a plain or an island-wrapped form. View and IslandView give
 * the body a weight of 1, so it takes whatever height the header and footer leave. The Gateway
 * variants reuse View or ViewBody, then push plugin background colors into a shared
 * composition-local state through BackgroundColorsEffect, which puts the earlier colors back when
 * it leaves composition. Footers enter and exit through FastFadeInOut and report the end of each
 * animation through onAnimationEnd.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import com.jetbrains.toolbox.ui.components.layout.NavigateBackLink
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.unknownBackgroundColors
import com.jetbrains.toolbox.ui.components.fromPluginColors
import com.jetbrains.toolbox.ui.LocalBackgroundColors
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.LocalWideMode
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
 * Pads the start, end and bottom only; the top padding stays zero.
 */
val DefaultViewContentPaddings = PaddingValues(start = 1.unit, end = 1.unit, bottom = 1.unit)
val DefaultViewFooterPaddings = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = APP_VERTICAL_PADDING)
val ViewSeparatorDefaultPadding = PaddingValues(horizontal = 0.unit, vertical = 2.5.unit)

@Composable
fun IslandView(
    viewTitle: ViewTitle,
    backLink: (@Composable () -> Unit)? = { NavigateBackLink() },
    subtitle: (@Composable () -> Unit)? = null,
    footerVisible: Boolean = true,
    footerContent: (@Composable () -> Unit)? = null,
    onFooterAnimationEnd: ((Boolean) -> Unit)? = null,
    islandPaddings: PaddingValues = DefaultViewContentPaddings,
    content: @Composable () -> Unit
) {
    Column(modifier = Modifier.focusClearer()) {
        ViewHeader(viewTitle, backLink = backLink, subtitle = subtitle)
        // The weight makes the island fill the height below the header. The footer is drawn inside
        // the island, so its show and hide animation stays within the island.
        IslandViewBody(
            modifier = Modifier
                .padding(islandPaddings)
                .weight(1f),
            content = content,
            footer = {
                IslandViewFooter(
                    visible = footerVisible,
                    onAnimationEnd = onFooterAnimationEnd,
                    content = footerContent
                )
            }
        )
    }
}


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
    content: @Composable ColumnScope.() -> Unit
) {
    // Collecting the navigator's current entry as state makes this view recompose whenever the
    // entry changes, which keeps the back link decision up to date.
    val current by LocalNavigator.current.current.collectAsState()
    Column(modifier = modifier.focusClearer()) {
        val isWideMode = LocalWideMode.current
        // The back link appears only when the entry allows navigation and the window is not in
        // wide mode. For example, if allowNavigation is true but wide mode is on, backLink is
        // null.
        ViewHeader(
            viewTitle,
            backLink = if (current.allowNavigation && !isWideMode) {
                { NavigateBackLink() }
            } else null
        )

        ViewBody(
            contentPaddings,
            modifier = Modifier.weight(1f),
            content = content
        )

        // A null footerContent composes no footer at all. IslandView, by contrast, always composes
        // IslandViewFooter and lets its visible flag hide it.
        if (footerContent != null) {
            ViewFooter(
                modifier = footerModifier.padding(footerPaddings),
                visible = footerVisible,
                onAnimationEnd = onFooterAnimationEnd,
                content = footerContent
            )
        }
    }
}

@Composable
fun BackgroundColorsEffect(backgroundColors: BackgroundColors) {
    // When gradients are off, this returns before any effect is registered, so the shared state is
    // left alone. If the flag later turns off while the effect is active, the effect leaves
    // composition and its onDispose restores the old value.
    if (!LocalUseBackgroundGradients.current) return

    val backgroundColorsState = LocalBackgroundColors.current
    // Because the key is Unit, the effect runs once per entry into composition. A later change to
    // backgroundColors is not applied until the effect leaves and re-enters composition.
    DisposableEffect(Unit) {
        // Saving the prior value lets nested views stack correctly. If view A sets its colors and
        // view B then sets its own, disposing B restores A's colors.
        val previous = backgroundColorsState.value
        backgroundColorsState.value = backgroundColors.fromPluginColors()

        onDispose {
            backgroundColorsState.value = previous
        }
    }
}

private val GatewayViewFooterPaddings = PaddingValues(horizontal = 1.unit, vertical = 1.unit)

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
    content: @Composable (ColumnScope.() -> Unit)
) {
    // The arguments are passed by position, so they must stay in the same order as View's
    // parameters.
    View(
        viewTitle,
        modifier,
        footerModifier,
        footerVisible,
        footerPaddings,
        footerContent,
        onFooterAnimationEnd,
        contentPaddings,
        content
    )

    // The effect adds no UI; it only updates the shared background state.
    BackgroundColorsEffect(backgroundColors)
}

@Composable
fun GatewayViewWithMainHeader(
    viewTitle: ViewTitle,
    selfUpdates: SelfUpdateViewModel,
    applicationsRefresher: ApplicationsRefresher,
    providerSelectorViewModel: ProviderSelectorViewModel,
    backgroundColors: BackgroundColors,
    contentPaddings: PaddingValues = DefaultViewContentPaddings,
    content: @Composable (ColumnScope.() -> Unit)
) {
    Column {
        // The main header is composed only in narrow mode.
        if (!LocalWideMode.current) {
            MainHeader(selfUpdates, providerSelectorViewModel)
        }
        ViewBody(
            contentPaddings,
            modifier = Modifier.weight(1f),
            content = content
        )
    }

    // The title is not drawn as a header here; it is passed to ViewTitleEffect instead.
    ViewTitleEffect(viewTitle)

    BackgroundColorsEffect(backgroundColors)
}

@Composable
fun GatewayViewHeadless(
    backgroundColors: BackgroundColors = unknownBackgroundColors,
    contentPaddings: PaddingValues = PaddingValues(1.unit),
    content: @Composable (ColumnScope.() -> Unit)
) {
    // The body has no weight, header or footer; it only applies the given paddings.
    ViewBody(
        contentPaddings,
        content = content
    )

    BackgroundColorsEffect(backgroundColors)
}

@Composable
fun ViewTopSpacer() {
    // In wide mode the spacer is not composed at all.
    if (LocalWideMode.current) return

    val headerBridge = LocalNativeWindowHeaderBridge.current
    // The height comes from the native header bridge, converted to dp. With no bridge, it falls
    // back to APP_VERTICAL_PADDING.
    val height = headerBridge?.height?.dp ?: APP_VERTICAL_PADDING
    val modifier = Modifier
        .background(Color.Transparent)
        .height(height)
        .fillMaxWidth()

    // With a bridge, the strip is handed to NativeWindowDraggableArea rather than left as an empty
    // Spacer.
    if (headerBridge != null) {
        NativeWindowDraggableArea(
            nativeHeaderBridge = headerBridge,
            modifier = modifier
        )
    } else {
        Spacer(modifier)
    }
}

@Composable
fun NativeWindowDraggableArea(
    nativeHeaderBridge: NativeWindowHeaderBridge,
    modifier: Modifier = Modifier,
) {
    Box(modifier.forwardPointerEventsToNative(nativeHeaderBridge))
}

@Composable
fun IslandViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    delimeterPaddings: PaddingValues = PaddingValues(horizontal = 2.5.unit),
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = PaddingValues(2.5.unit),
    content: @Composable (() -> Unit)?,
) {
    // Each slide offset is the footer's own full height, so the footer enters from one footer
    // height below. The slide, resize and fade all share the same tween and easing, so they run in
    // step.
    val enterTransition = slideInVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
            expandVertically(fastTween(easing = FastOutLinearInEasing)) +
            fadeIn(fastTween(easing = FastOutLinearInEasing))
    val exitTransition = slideOutVertically(fastTween(easing = FastOutLinearInEasing)) { it } +
            shrinkVertically(fastTween(easing = FastOutLinearInEasing)) +
            fadeOut(fastTween(easing = FastOutLinearInEasing))

    // A null content counts as hidden, so passing null animates the footer out. The null check
    // inside the block also guards the lambda.
    FastFadeInOut(
        visible = visible && content != null,
        enterTransition = enterTransition,
        exitTransition = exitTransition,
        onAnimationEnd = onAnimationEnd
    ) {
        content?.let {
            // Text inside the footer defaults to the body2 style.
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                Column(modifier) {
                    ViewSeparator(delimeterPaddings)
                    Box(modifier = Modifier.padding(contentPaddings)) {
                        content()
                    }
                }
            }
        }
    }
}

@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    delimeterPaddings: PaddingValues = PaddingValues(),
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // The slide offset is the footer's full height, so it moves up into place on entry and back
    // down on exit. These slides are added to the library's fast fade transitions.
    FastFadeInOut(
        visible = visible,
        enterTransition = fastEnterTransition + slideIn(defaultTween()) { IntOffset(0, it.height) },
        exitTransition = fastExitTransition + slideOut(defaultTween()) { IntOffset(0, it.height) },
        onAnimationEnd = onAnimationEnd
    ) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
            Column {
                ViewSeparator(delimeterPaddings)
                // The caller's modifier, including the footer paddings from View, goes on the Row
                // and not the Column. This keeps the separator spanning the full width while the
                // content is padded.
                Row(modifier) {
                    content()
                }
            }
        }
    }
}

@Composable
fun IslandViewBodyLayout(
    content: @Composable () -> Unit,
    footer: @Composable () -> Unit
) {
    Column() {
        // The weight gives content all the height above the footer, which is measured at its
        // natural size. animateContentSize smooths changes in the content's size.
        Box(Modifier.animateContentSize().weight(1f)) {
            content()
        }
        footer()
    }
}

@Composable
fun IslandViewBody(
    modifier: Modifier,
    content: @Composable () -> Unit,
    footer: @Composable () -> Unit
) {
    // The island itself has no padding; spacing comes from the caller's modifier and the footer's
    // own paddings.
    Island(
        modifier = modifier,
        padding = PaddingValues(),
    ) {
        IslandViewBodyLayout(content, footer)
    }
}

@Composable
fun ViewBody(
    paddingValues: PaddingValues,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding is appended after the caller's modifier, so a weight set by the caller still applies
    // to the whole padded column.
    Column(modifier = modifier.padding(paddingValues)) {
        content()
    }
}

@Composable
fun ViewSeparator(padding: PaddingValues = ViewSeparatorDefaultPadding) {
    // The divider color is read from the palette's current value, so it follows the active theme.
    Divider(modifier = Modifier.padding(padding), color = CrystalPalette.General.secondaryBorder.current)
}
