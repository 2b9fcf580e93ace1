/*
 * Renders a widget section whose item list collapses to its first six entries when it holds more
 * than six, with the seventh item peeking out and a toggle strip overlaid on the bottom edge.
 * WidgetSectionItem runs the content lambda to collect a header and items, and picks the visible
 * items from a saved expanded flag. It registers the header, the visible items and, when
 * collapsing applies, the toggle panel with the focus navigation in that order. One
 * MutableInteractionSource is shared by the peek and the toggle panel, so hovering, focusing or
 * pressing the panel blurs the peek strip. Collapsing through the panel also launches
 * scrollSectionUp when a section scroll controller is provided.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalFocusNavigation
import com.jetbrains.toolbox.ui.navigation.NavigableElement
import com.jetbrains.toolbox.ui.navigation.RegisterSectionNavigation
import com.jetbrains.toolbox.ui.navigation.navigationTarget
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionItemScope

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.blurContent
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/** Height of the peek strip and of the toggle panel; also the bottom padding of an expanded section. */
private val PeekHeight = 3.unit

/** Blur applied to the peek strip while the toggle panel is active. */
private val PeekBlurSigma = 1.dp

/** Scroll animation used when a section is collapsed. */
internal val CollapseScrollAnimation: TweenSpec<Float> = tween(
    durationMillis = 300,
    delayMillis = 0,
    easing = EaseOut,
)

/**
 * The zero bottom padding lets the PeekHeight-tall peek strip, the last child of the body, end at
 * the section's bottom edge, where the PeekHeight-tall toggle panel is overlaid.
 */
private val CollapsedSectionPadding = PaddingValues(0.75.unit, 0.75.unit, 0.75.unit, 0.unit)
/**
 * When expanded, the bottom padding of PeekHeight leaves room for the overlaid toggle panel below
 * the last item, so the panel does not cover it.
 */
private val ExpandedSectionPadding = PaddingValues(0.75.unit, 0.75.unit, 0.75.unit, PeekHeight)

/**
 * Only the bottom corners are rounded, because the panel is placed against the bottom edge of the
 * section.
 */
private val ToggleSectionPanelShape = RoundedCornerShape(
    bottomStart = widgetSectionCornerRadius,
    bottomEnd = widgetSectionCornerRadius,
)

private val ToggleSectionPanelDefaultColor = ThemeColor(
    light = Color(0xFFF4EFFA).copy(alpha = 0.4f),
    dark = Color(0xFF2F223E).copy(alpha = 0.4f),
)

/**
 * In the light theme this matches the default color, so the active overlay alone marks the active
 * state there.
 */
private val ToggleSectionPanelActiveFillColor = ThemeColor(
    light = Color(0xFFF4EFFA).copy(alpha = 0.4f),
    dark = Color(0xFF2F1F3D).copy(alpha = 0.7f),
)

/**
 * Black in the light theme and white in the dark theme, so the active overlay darkens or lightens
 * the panel to suit the theme.
 */
private val ToggleSectionPanelActiveOverlayColor = ThemeColor(
    light = CrystalPalette.Grays.black100.copy(alpha = 0.15f),
    dark = CrystalPalette.Grays.white100.copy(alpha = 0.1f),
)

private val ToggleSectionPanelIconSize = 2.unit

/**
 * Renders an item section with a header and its items.
 *
 * When there are more than 6 items the section shows only the first 6 until it is expanded,
 * with a toggle panel overlaid on the bottom edge. While collapsed, the next item peeks out
 * below the visible ones; clicking the panel toggles between collapsed and expanded.
 */
@Composable
public fun WidgetSectionItem(
    sectionId: SectionId,
    modifier: Modifier = Modifier,
    content: WidgetSectionItemScope.() -> Unit,
) {
    // The content lambda runs again on every recomposition, so the header and items are rebuilt
    // from scratch each time.
    val scope = WidgetSectionItemScope().apply(content)
    // Throws IllegalArgumentException if the header block or its key is missing, because the
    // header key is the navigation identity and also seeds togglePanelKey.
    val headerScope = requireNotNull(scope.headerScope) { "WidgetSectionItem requires a header { ... } block." }
    val headerKey = requireNotNull(headerScope.key) { "WidgetSectionItem header requires a key." }

    // rememberSaveable keeps the expanded flag when the composable is recreated, and every section
    // starts collapsed.
    var expanded by rememberSaveable { mutableStateOf(false) }
    val allItems = scope.items
    // For example, with 9 items needsCollapsing is true: collapsed shows items 0–5 and peeks item
    // 6, while expanded shows all 9. With exactly 6 items there is no toggle.
    val needsCollapsing = allItems.size > 6
    val isCollapsed = needsCollapsing && !expanded
    val displayItems = if (isCollapsed) allItems.take(6) else allItems

    // The toggle panel gets its own nav slot after the items so it is reachable like any other item.
    val togglePanelKey = TogglePanelKey(headerKey)
    // If no navigation is provided, each element gets a fresh FocusRequester and falls back to a
    // plain Modifier instead of a navigation target.
    val nav = LocalFocusNavigation.current

    fun focusRequesterFor(key: Any): FocusRequester = nav?.focusRequesterFor(key) ?: FocusRequester()

    RegisterSectionNavigation(
        sectionId,
        remember(nav, headerKey, displayItems, needsCollapsing, togglePanelKey) {
            // The list order sets the traversal order: header, then the visible items, then the
            // toggle. It is keyed on displayItems, so it is rebuilt when the section expands or
            // collapses, and hidden items are not registered.
            buildList {
                add(NavigableElement(headerKey, focusRequesterFor(headerKey)))
                displayItems.forEach { add(NavigableElement(it.key, focusRequesterFor(it.key))) }
                if (needsCollapsing) add(NavigableElement(togglePanelKey, focusRequesterFor(togglePanelKey)))
            }
        },
    )

    // Remembered so that hover, focus and press state survive recomposition. It is read both by
    // the peek in the body and by the toggle panel.
    val toggleInteractionSource = remember { MutableInteractionSource() }

    Box(
        modifier = modifier.fillMaxWidth().clip(widgetSectionShape),
    ) {
        WidgetSection(
            contentPadding = when {
                // Sections with six or fewer items keep the standard padding, because they have no
                // overlaid panel.
                !needsCollapsing -> widgetSectionPadding
                isCollapsed -> CollapsedSectionPadding
                else -> ExpandedSectionPadding
            },
            header = {
                WidgetSectionHeader(
                    modifier = nav?.navigationTarget(headerKey) ?: Modifier,
                    scope = headerScope,
                )
            },
            body = {
                if (allItems.isNotEmpty()) {
                    Column {
                        for (item in displayItems) {
                            // key() ties each item's composition state to its key rather than its
                            // position when the list switches between six items and all of them.
                            key(item.key) {
                                item.content(nav?.navigationTarget(item.key) ?: Modifier)
                            }
                        }

                        // While collapsed, the first hidden item peeks out below the visible ones.
                        if (isCollapsed) {
                            // These states come from the toggle panel's clickable, not from the
                            // peek itself.
                            val isToggleActive by toggleInteractionSource.collectIsHoveredAsState()
                            val isToggleFocused by toggleInteractionSource.collectIsFocusedAsState()
                            val isPressed by toggleInteractionSource.collectIsPressedAsState()
                            val isActive = isToggleActive || isToggleFocused || isPressed
                            // Index 6 exists here because isCollapsed requires at least seven
                            // items.
                            Peek(isActive = isActive) { modifier ->
                                allItems[6].content(modifier)
                            }
                        }
                    }
                }
            },
        )

        // The panel is composed after WidgetSection inside the same Box, so it draws on top of the
        // section's bottom edge.
        if (needsCollapsing) {
            // When no scroll controller is present, collapsing only flips the flag and does not
            // scroll.
            val scrollController = LocalSectionScrollController.current
            val coroutineScope = rememberCoroutineScope()
            ToggleSectionPanel(
                modifier = Modifier.align(Alignment.BottomCenter),
                navigableModifier = nav?.navigationTarget(togglePanelKey) ?: Modifier,
                interactionSource = toggleInteractionSource,
                isCollapsed = isCollapsed,
                onClick = {
                    val wasExpanded = expanded
                    expanded = !expanded
                    if (wasExpanded && scrollController != null) {
                        // wasExpanded is read before the flip, so only a collapse scrolls. The
                        // launch uses the composition's scope, which is cancelled if the panel
                        // leaves the composition.
                        coroutineScope.launch { scrollSectionUp(scrollController) }
                    }
                },
            )
        }
    }
}

/**
 * Shows the top strip of its content in a `Box` whose height is fixed to [PeekHeight].
 *
 * The content is given a `wrapContentHeight(align = Alignment.Top, unbounded = true)` modifier,
 * so it keeps its own height and is aligned to the top of the strip.
 *
 * While [isActive] the strip is blurred via [Modifier.blurContent].
 */
@Composable
private fun Peek(
    isActive: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable (modifier: Modifier) -> Unit
) {
    // blurContent is added only while isActive. Otherwise the modifier chain is left unchanged.
    Box(
        modifier = modifier
            .height(PeekHeight)
            .run { if (isActive) blurContent(PeekBlurSigma) else this }
    ) {
        // With unbounded set, the item is measured at its full height beyond PeekHeight and
        // aligned to the top, so only its top part falls in the strip.
        content(
            Modifier
                .wrapContentHeight(align = Alignment.Top, unbounded = true)
        )
    }
}

/**
 * Thin toggle panel rendered as a single overlay layer anchored to the bottom of an item
 * section.
 */
@Composable
private fun ToggleSectionPanel(
    modifier: Modifier = Modifier,
    navigableModifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource,
    isCollapsed: Boolean,
    onClick: () -> Unit,
) {
    // This is collected once as State and shared: the indication receives the State itself, and
    // the icon color below reads its value.
    val isFocusedState = interactionSource.collectIsFocusedAsState()
    val indication = rememberToggleSectionPanelIndication(
        shape = ToggleSectionPanelShape,
        defaultColor = ToggleSectionPanelDefaultColor.current,
        activeFillColor = ToggleSectionPanelActiveFillColor.current,
        activeOverlayColor = ToggleSectionPanelActiveOverlayColor.current,
        focused = isFocusedState,
    )
    val i18n = LocalI18n.current
    // The tooltip names the action the next click performs, not the current state.
    val tooltipText = if (isCollapsed) i18n.tr("Expand section") else i18n.tr("Collapse section")
    TooltipArea(
        text = tooltipText,
        modifier = modifier,
        tooltipPlacement = TooltipPlacement.CursorPoint(
            offset = DpOffset(1.unit, (-1).unit),
            alignment = Alignment.TopEnd,
        ),
    ) {
        // The clickable emits hover, focus and press into the shared interaction source, which
        // drives the indication, the icon tint and the blur of the peek.
        Box(
            modifier = navigableModifier
                .cursor(PointerIcon.Hand)
                .clickable(
                    interactionSource = interactionSource,
                    indication = indication,
                    role = Role.Button,
                    onClick = onClick,
                )
                .fillMaxWidth()
                .height(PeekHeight),
            contentAlignment = Alignment.Center,
        ) {
            val isHovered by interactionSource.collectIsHoveredAsState()
            val isFocused by isFocusedState
            val iconColor =
                if (isCollapsed && !isHovered && !isFocused) {
                    CrystalPalette.General.tertiaryIcon.current
                } else {
                    CrystalPalette.General.primaryIcon.current
                }
            Icon(
                key = GenericImageKeys.ChevronDown,
                size = ToggleSectionPanelIconSize,
                tint = iconColor,
                modifier = Modifier.run { if (isCollapsed) this else rotate(180f) },
            )
        }
    }
}

/**
 * Builds three vertical gradients, each running from its color at zero alpha at the top to the
 * full color at the bottom, and remembers each one per color. The factory is remembered on the
 * shape and the three gradients. focused is handed over as a State rather than as a plain Boolean.
 */
@Composable
private fun rememberToggleSectionPanelIndication(
    shape: Shape,
    defaultColor: Color,
    activeFillColor: Color,
    activeOverlayColor: Color,
    focused: State<Boolean>? = null,
): ToggleSectionPanelIndicationFactory {
    val defaultGradient = remember(defaultColor) {
        Brush.verticalGradient(
            colors = listOf(defaultColor.copy(alpha = 0f), defaultColor)
        )
    }
    val activeFillGradient = remember(activeFillColor) {
        Brush.verticalGradient(
            colors = listOf(activeFillColor.copy(alpha = 0f), activeFillColor)
        )
    }
    val activeOverlayGradient = remember(activeOverlayColor) {
        Brush.verticalGradient(
            colors = listOf(activeOverlayColor.copy(alpha = 0f), activeOverlayColor)
        )
    }
    return remember(shape, defaultGradient, activeFillGradient, activeOverlayGradient) {
        ToggleSectionPanelIndicationFactory(
            shape = shape,
            defaultGradient = defaultGradient,
            activeFillGradient = activeFillGradient,
            activeOverlayGradient = activeOverlayGradient,
            focused = focused,
        )
    }
}
