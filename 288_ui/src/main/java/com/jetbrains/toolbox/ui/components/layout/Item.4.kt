/*
 * Builds a large-size list item by passing its arguments to ClickableItem with ItemSize.L. Title,
 * modifier, click handler, padding, interaction source and indication pass through unchanged, as
 * do preAction and action. Only the optional icon and description are wrapped before they are
 * handed on, and a null for either stays null.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * The default interaction source is remembered, so it persists across recompositions of this call
 * site, and the default indication is read from LocalIndication at composition time.
 */
@Composable
fun LargeItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    animateContentSize: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = LocalIndication.current,
    icon: (@Composable (size: Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(size: Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null
) {
    ClickableItem(
        size = ItemSize.L,
        title = title,
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding,
        animateContentSize = animateContentSize,
        interactionSource = interactionSource,
        indication = indication,
        iconContent = icon?.let { iconContent ->
            @Composable  {
                // The icon slot is a Box fixed to IconSize, so the icon cannot grow or shrink the
                // row.
                Box(
                    modifier = Modifier.size(IconSize),
                ) {
                    // The icon lambda gets IconSize after inWholePixels and toDp, not the raw
                    // IconSize value.
                    iconContent(IconSize.inWholePixels.toDp())
                }
            }
        },
        preActionContent = preAction,
        actionContent = action,
        descriptionContent = description?.let { descriptionContent ->
            @Composable {
                // The start inset is IconSize plus DefaultIconContentPadding and is applied even
                // when icon is null.
                Text(
                    modifier = Modifier
                        .padding(
                            start = IconSize + DefaultIconContentPadding,
                            top = LargeItemDescriptionTopPadding
                        ),
                    content = descriptionContent,
                    style = ItemSize.L.descriptionTextStyle()
                )
            }
        },
    )
}
