/*
 * Lays out the wide-mode sidebar inside an Island panel and defines the sizes, paddings and
 * tooltip placement its items use. WideModeSidebar reads the current i18n and layout direction and
 * animates the item text color between the ambient content color and transparent. It passes that
 * color and the mode spec down through composition locals, then hands off to an internal overload.
 * SidebarItem combines navigation to a screen with a container modifier and draws an icon only
 * when a source is given.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

/**
 * Fallback spec built from SidebarMode.default for readers outside a provider; WideModeSidebar
 * supplies the real spec to its content.
 */
internal val LocalSidebarModeSpec = compositionLocalOf { SidebarModeSpec(SidebarMode.default) }

/**
 * Transparent by default, so item text read outside WideModeSidebar's provider does not show.
 */
internal val LocalSidebarItemTextColor = compositionLocalOf { Color.Transparent }

private val SidebarItemIconSize = 2.unit

private val SidebarItemGap = 1.unit

internal val FullSidebarItemPadding = PaddingValues(1.unit)

internal val CompactSidebarItemPadding = PaddingValues(1.unit)

private val CompactSidebarItemTooltipCornerRadius = 1.unit

private val CompactSidebarItemTooltipMinHeight = 4.unit

/**
 * Places the compact-mode tooltip at the item's center-end edge, shifted half a unit horizontally.
 */
private val CompactSidebarItemTooltipPlacement = TooltipPlacement.ComponentRect(
	anchor = Alignment.CenterEnd,
	alignment = Alignment.CenterEnd,
	offset = DpOffset(0.5.unit, 0.unit)
)

internal val SidebarGap = 1.unit

private val SidebarSeparatorPadding = PaddingValues(horizontal = 0.25.unit, vertical = 0.75.unit)

@Composable
fun WideModeSidebar(
	listViewModel: ProvidersListViewModel,
	selfUpdateViewModel: SelfUpdateViewModel,
	modeSpec: SidebarModeSpec,
	modifier: Modifier = Modifier
) {
	val i18n = LocalI18n.current

	val layoutDirection = LocalLayoutDirection.current

	// Item labels fade out when the sidebar collapses to compact mode
	val contentColor = if (modeSpec.mode == SidebarMode.Full)
		// Folds the ambient alpha into the color, so the animation runs from the visible effective
		// color down to fully transparent.
		LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
	else Color.Transparent

	// With animated false, snap() jumps straight to the target, so a mode switch changes the text
	// color in one frame.
	val anim by animateColorAsState(
		targetValue = contentColor,
		animationSpec = if(modeSpec.animated) sidebarAnimationSpec() else snap()
	)
	Island(
		modifier = modifier,
		contentPadding = PaddingValues()
	) {
		// Both values reach only the inner overload's subtree, where readers of
		// LocalSidebarItemTextColor get the animated color.
		CompositionLocalProvider(
			LocalSidebarModeSpec provides modeSpec,
			LocalSidebarItemTextColor provides anim
		) {
			WideModeSidebar(
				layoutDirection = layoutDirection,
				i18n = i18n,
				listViewModel = listViewModel,
				selfUpdateViewModel = selfUpdateViewModel,
			)
		}
	}
}

@Composable
internal fun BoxScope.DynamicBottomBlinker(visible: Boolean, modifier: Modifier = Modifier) {
	// align needs the BoxScope receiver and pins the blinking gap to the box's bottom center.
	DynamicBlinker(visible, modifier.align(Alignment.BottomCenter)) {
		SidebarGap()
	}
}

@Composable
private fun DynamicBlinker(
	visible: Boolean,
	modifier: Modifier = Modifier,
	blinkerContent: @Composable () -> Unit
) {
	FastFadeInOut(visible, modifier) {
		blinkerContent()
	}
}

@Composable
internal fun SidebarItem(
	text: String,
	iconSource: UiImage?,
	screen: Screen
) {
	// Navigation to the given screen comes first in the chain, followed by the container styling.
	val navigationModifier = Modifier
		.sidebarItemNavigation(screen = screen)
		.sidebarItemContainer()

	// The icon lambda reports whether an icon was drawn
	SidebarItemWithTooltip(text, navigationModifier) { iconSize ->
		if (iconSource != null) {
			SidebarItemIcon(
				iconSource,
				iconSize
			)

			// If iconSource is null, false is returned instead, telling SidebarItemWithTooltip
			// that no icon was drawn.
			true
		} else {
			false
		}
	}
}
