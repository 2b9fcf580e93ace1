package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.geometry.unit

import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IslandShape as islandShape
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.LocalIslandColor as localIslandColor
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Container for section in using [Island] component, set same horizontal padding to all children.
 */
@Composable
fun PageSection(
    modifier: Modifier = Modifier,
    background: ThemeColor = CrystalPalette.General.cardBackground,
    padding: PaddingValues = PageSectionPadding,
    shape: RoundedCornerShape = PageSectionShape,
    content: @Composable () -> Unit
) {
    // The background reaches Island only through localIslandColor, never as an argument, so the
    // whole subtree, including content, sees this colour.
    CompositionLocalProvider(
        localIslandColor provides background,
    ) {
        Island(
            modifier = modifier.fillMaxWidth(),
            padding = padding,
            shape = shape,
        ) {
            content()
        }
    }
}

/**
 * Container for section in using [PageSection] component with header, set same horizontal padding to all children.
 * @param title section title
 * @param content section content, wraps in [Box]
 */
@Composable
fun PageSection(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    background: ThemeColor = CrystalPalette.General.cardBackground,
    padding: PaddingValues = PageSectionPadding,
    shape: RoundedCornerShape = PageSectionShape,
    content: @Composable () -> Unit
) {
    // Arguments are positional and must follow the first overload's order: modifier, background,
    // padding, shape.
    PageSection(
        modifier,
        background,
        padding,
        shape,
    ) {
        // The title and content are spaced by PageSectionTitleGap, 1.5 units.
        SpacedColumn(PageSectionTitleGap) {
            // The h3 style is scoped to the title alone; content keeps the caller's
            // LocalTextStyle.
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.h3,
            ) {
                title()
            }

            Box(
                contentAlignment = Alignment.TopStart,
            ) { content() }
        }
    }
}

/**
 * A section's title on its own, in the h3 style [PageSection] gives its title.
 */
@Composable
fun PageSectionHeader(title: String, modifier: Modifier = Modifier) = Text(title, modifier, style = MaterialTheme.typography.h3)

/**
 * The same 2-unit padding applies on all four sides.
 */
private val PageSectionPadding = PaddingValues(2.unit)

private val PageSectionShape = islandShape

private val PageSectionTitleGap = 1.5.unit
