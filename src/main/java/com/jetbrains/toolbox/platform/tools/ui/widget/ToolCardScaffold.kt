package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

/**
 * Composes the shared chrome of the tool cards — fixed height clip, optional hover-click region and content padding, the
 * leading icon, and the title/action column — so the per-section cards only differ in the middle content they
 * supply via [body].
 *
 * @param toolInfo tool rendered in the icon and the title
 * @param badge badge shown with the tool icon
 * @param iconEnabled whether the tool icon is rendered enabled
 * @param contentDescription accessibility text attached to the card root via a `semantics { }` wrapper; pass
 * `null` to leave descendants to describe themselves
 * @param vendor section-specific text rendered with the tool name in the title
 * @param onClick optional click handler; when non-null the whole card becomes a hover-cursor click region
 * @param trailing section-specific actions laid out at the end of the row, before the trailing [menu]
 * @param menu optional trailing overflow menu; `null` omits it entirely
 * @param body content column rendered below the title
 */
@Composable
internal fun ToolCardScaffold(
    toolInfo: ToolInfoEntity,
    badge: Badge,
    modifier: Modifier = Modifier,
    iconEnabled: Boolean = true,
    contentDescription: String? = null,
    vendor: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    menu: (@Composable () -> Unit)? = null,
    body: @Composable ColumnScope.() -> Unit,
) {
    // The height is only a minimum, so taller body content makes the card grow.
    SpacedRow(
        spacing = ToolCardDefaults.Spacing,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = ToolCardDefaults.Height)
            .clip(RoundedCornerShape(ToolCardDefaults.CornerRadius))
            .let { if (contentDescription != null) it.semantics { this.contentDescription = contentDescription } else it }
            .let {
                // Without onClick the card gets neither the hand cursor nor a click handler.
                if (onClick != null) {
                    // Order matters here: the clip comes before clickable so the indication is
                    // drawn inside the rounded corners, and the padding comes after so the padded
                    // area is part of the click target.
                    it
                        .pointerHoverIcon(PointerIcon.Hand)
                        .clickable(
                            interactionSource = null,
                            indication = rememberDefaultIndication(ToolCardDefaults.CornerRadius),
                            onClick = onClick,
                        )
                } else it
            }
            .padding(ToolCardDefaults.ContentPadding),
    ) {
        // The icon gets its own top offset, independent of the title offsets applied in the row
        // beside it.
        ToolCardIcon(
            toolInfo = toolInfo,
            badge = badge,
            modifier = Modifier.padding(top = ToolCardDefaults.IconTopOffset),
            iconEnabled = iconEnabled,
        )
        SpacedRow(spacing = ToolCardDefaults.LineSpacing, modifier = Modifier.weight(1f).padding(top = ToolCardDefaults.TitleOffsetSplit)) {
            // titleOffsetSplit is applied both here and on the enclosing row, so the text column
            // is offset twice while the trailing actions are offset once.
            SpacedColumn(spacing = ToolCardDefaults.LineSpacing, modifier = Modifier.weight(1f).padding(top = ToolCardDefaults.TitleOffsetSplit, bottom = ToolCardDefaults.TextColumnBottomPadding)) {
                ToolCardTitle(
                    name = toolInfo.name,
                    vendor = vendor,
                    modifier = Modifier.fillMaxWidth().testTag("ToolCard.Name"),
                )
                body()
            }
            // Trailing actions are bottom-aligned; `weight(1f)` above claims the leftover width so this block sits
            // at the row's trailing edge.
            SpacedRow(spacing = ToolCardDefaults.TrailingSpacing, verticalAlignment = Alignment.Bottom, modifier = Modifier.align(Alignment.Bottom)) {
                trailing()
            }
            // The menu sits outside the bottom-aligned block, as the last child of the row, and
            // takes no space when null.
            menu?.invoke()
        }
    }
}
