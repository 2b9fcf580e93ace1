/*
 * Composable building blocks for card bodies: a padded row with an optional framed leading icon
 * beside a content column, a title scaffold with an optional trailing action, and subtitle
 * scaffolds. Action slots (title suffix, split action) receive their size, container size and tint
 * from CardActionFrame. CardActionFrame picks the tint from the active flag of LocalCardState. The
 * sized-icon SubtitleScaffold overload wraps its icon into a RowScope lambda and delegates to the
 * other overload.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * A card content layout that separates an optional leading icon from content.
 */
@Composable
fun CardContentLayout(
    modifier: Modifier = Modifier,
    padding: PaddingValues = CardContentLayoutDefaults.padding,
    icon: (@Composable (size: Dp) -> Unit)? = null,
    iconFrame: @Composable (icon: @Composable (size: Dp) -> Unit) -> Unit = { icon ->
        CardLeadingIcon(icon)
    },
    content: @Composable ColumnScope.() -> Unit,
) {
    SpacedRow(
        gap = CardContentLayoutDefaults.layoutGap,
        modifier = modifier.padding(padding),
    ) {
        // When icon is null, iconFrame is never invoked, so the content column starts right after
        // the padding with no gap.
        if (icon != null) {
            iconFrame(icon)
        }

        // weight(1f) lets the content column take all width left over after the icon frame and the
        // row gap.
        Column(Modifier.weight(1f)) {
            content()
        }
    }
}

/**
 * Default card leading icon frame.
 */
@Composable
fun CardLeadingIcon(
    icon: @Composable (size: Dp) -> Unit,
    modifier: Modifier = Modifier,
) {
    // requiredSize pins the frame to iconSize even if the parent offers smaller or larger
    // constraints, and clip keeps the icon's drawing inside that square.
    Box(
        modifier = modifier
            .padding(CardContentLayoutDefaults.iconPadding)
            .requiredSize(CardContentLayoutDefaults.iconSize)
            .clip(RectangleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is given the same size as its frame, so an icon that sizes itself from this
        // argument fills the frame exactly.
        icon(CardContentLayoutDefaults.iconSize)
    }
}

/**
 * Default card content title scaffold.
 */
@Composable
fun TitleScaffold(
    title: @Composable RowScope.() -> Unit,
    titleSuffix: (@Composable (size: Dp, containerSize: Dp, tint: ThemeColor) -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    SpacedColumn(gap = TitleScaffoldDefaults.gap) {
        Row {
            // The weighted title box takes the remaining width, which keeps the optional suffix
            // pushed to the trailing edge.
            Box(modifier = Modifier.weight(1f)) {
                // Title lambdas that read LocalTextStyle or LocalContentColor pick up an h3
                // SemiBold style and the primary text colour without taking them as parameters.
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.h3.copy(
                        fontWeight = FontWeight.SemiBold,
                    ),
                    LocalContentColor provides CrystalPalette.General.primaryText.current,
                ) {
                    Row(
                        modifier = Modifier
                            .heightIn(min = TitleScaffoldDefaults.minHeight)
                            .padding(TitleScaffoldDefaults.padding),
                    ) {
                        title()
                    }
                }
            }

            if (titleSuffix != null) {
                CardActionFrame(titleSuffix)
            }
        }

        // When content is null, nothing is composed below the title row.
        content?.let {
            SpacedColumn(gap = TitleScaffoldDefaults.subtitleGap) {
                content()
            }
        }
    }
}

@Composable
private fun CardActionFrame(
    action: @Composable (size: Dp, containerSize: Dp, tint: ThemeColor) -> Unit,
) {
    // The tint is read from LocalCardState on each composition, so actions switch between active
    // and idle tint whenever the card's active flag changes.
    action(
        CardActionDefaults.size,
        CardActionDefaults.containerSize,
        if (LocalCardState.current.active) CardActionDefaults.activeTint else CardActionDefaults.idleTint,
    )
}

/**
 * This lambda ignores its size, container size and tint, so the default SplitCardActionLayout
 * composes only its padded box.
 */
val CardNavigationAction: (@Composable (Dp, Dp, ThemeColor) -> Unit) = { _, _, _ -> }

@Composable
fun SplitCardActionLayout(
    modifier: Modifier = Modifier,
    action: @Composable (size: Dp, containerSize: Dp, tint: ThemeColor) -> Unit = CardNavigationAction,
) {
    Box(
        modifier = modifier
            .padding(SplitCardActionLayoutDefaults.stripPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        CardActionFrame(action)
    }
}

/**
 * Default card content subtitle scaffold.
 */
@Composable
fun SubtitleScaffold(
    icon: (@Composable RowScope.() -> Unit)? = null,
    subtitle: @Composable RowScope.() -> Unit,
) {
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body2.copy(
            color = CrystalPalette.General.secondaryText.current,
        ),
    ) {
        // With an icon, the icon row and the subtitle row are aligned on their text baselines.
        // Without one, the subtitle sits alone in a plain row.
        icon?.let {
            SpacedRow(gap = SubtitleScaffoldDefaults.gap) {
                Row(modifier = Modifier.alignByBaseline()) {
                    icon()
                }
                Row(modifier = Modifier.alignByBaseline()) {
                    subtitle()
                }
            }
        } ?: run {
            Row {
                subtitle()
            }
        }
    }
}

@Composable
fun SubtitleScaffold(
    icon: @Composable (size: Dp, containerSize: Dp, tint: ThemeColor) -> Unit,
    subtitle: @Composable RowScope.() -> Unit,
) {
    // The same iconSize is passed as both size and containerSize, together with the secondary icon
    // colour as tint.
    SubtitleScaffold(
        icon = { icon(SubtitleScaffoldDefaults.iconSize, SubtitleScaffoldDefaults.iconSize, CrystalPalette.General.secondaryIcon) },
        subtitle = subtitle,
    )
}
