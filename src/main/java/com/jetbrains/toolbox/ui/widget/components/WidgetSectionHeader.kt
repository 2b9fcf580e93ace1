package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.withTextColor
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionHeaderScope
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.layout.SpacedRow

/** Size of the trailing indicator icon within the header. */
private val WidgetSectionHeaderIconSize = 2.unit

/** Corner radius of the header's hover background container. */
private val WidgetSectionHeaderCornerRadius = 0.75.unit

/** Minimum height of the header row. */
val WidgetSectionHeaderHeight = 3.unit

/** Horizontal gap between the items of the header row. */
private val Gap = 0.5.unit

/** Internal padding around the header row. Only horizontal — no vertical extra. */
private val Padding = PaddingValues(horizontal = 1.unit)

/**
 * Clickable header row. It owns hover / focus background, title content,
 * an optional leading action shown on hover / focus, an optional action, and the
 * disclosure arrow.
 */
@Composable
internal fun WidgetSectionHeader(
    modifier: Modifier = Modifier,
    scope: WidgetSectionHeaderScope,
) {
    // One source feeds both the clickable and the hover and focus states, so the colours track the
    // same interactions the click handler sees.
    val interactionSource = remember {
        MutableInteractionSource()
    }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // Remembered so actionHovered and actionFocused persist across recompositions. The same
    // instance is passed to every header button.
    val overlayState = remember {
        WidgetSectionHeaderInteractionController()
    }
    val background = overlayState.backgroundColor(hovered, focused)
    // Throws IllegalArgumentException during composition when the scope has no title block, so
    // every header must declare one.
    val title = requireNotNull(scope.titleContent) { "WidgetSection header requires a title { ... } block." }
    // A missing onClick fails the same way.
    val onClick = requireNotNull(scope.onClick) { "WidgetSection header requires onClick." }
    // Background is applied before padding, so the rounded fill covers the padded area. The null
    // indication leaves this background as the only hover and focus feedback.
    SpacedRow(
        Gap,
        modifier
            .background(background, RoundedCornerShape(WidgetSectionHeaderCornerRadius))
            .clickable(true, null, interactionSource, onClick)
            .padding(Padding)
            .heightIn(min = WidgetSectionHeaderHeight),
        Alignment.CenterVertically,
    ) {
        withTextColor(overlayState.textColor(hovered, focused)) {
            val leadingActionSpec = scope.leadingActionSpec
            // The leading action appears only while the header or the action itself is hovered or focused.
            val showLeadingAction = hovered ||
                focused ||
                overlayState.actionHovered ||
                overlayState.actionFocused
            // Both branches give the title weight(1f), so the section action and arrow stay at the
            // trailing edge whether or not the leading action is shown.
            if (leadingActionSpec != null && showLeadingAction) {
                SpacedRow(
                    Gap,
                    Modifier.weight(1f),
                    Alignment.CenterVertically,
                ) {
                    title()
                    WidgetSectionHeaderButton(
                        enabled = leadingActionSpec.enabled,
                        interactionController = overlayState,
                        onClick = leadingActionSpec.onClick,
                        content = leadingActionSpec.content,
                    )
                }
            } else {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    title()
                }
            }
        }
        // Unlike the leading action, this one shows whenever it is present, and it sits outside
        // the text colour override.
        val sectionAction = scope.actionSpec
        if (sectionAction != null) {
            WidgetSectionHeaderButton(
                enabled = sectionAction.enabled,
                interactionController = overlayState,
                onClick = sectionAction.onClick,
                content = sectionAction.content,
            )
        }
        // The icon is outside withTextColor, so it takes its tint explicitly.
        val iconColor = overlayState.iconColor(hovered, focused)
        Icon(
            key = GenericImageKeys.ArrowRight,
            size = WidgetSectionHeaderIconSize,
            tint = iconColor,
        )
    }
}
