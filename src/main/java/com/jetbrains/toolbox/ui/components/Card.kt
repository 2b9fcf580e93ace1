/*
 * Builds clickable cards that switch background on hover and publish that hover state through
 * LocalCardState, so nested parts can react to it. Card makes the whole surface one click target.
 * SplitCard divides it into a weighted body and a trailing arrow strip, each with its own click
 * and label for assistive tools. Both clip to the same rounded shape.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/** Whether the card under the pointer is active (hovered), so its parts can show their actions. */
data class CardState(val active: Boolean)

/**
 * A static local whose default is inactive, so content drawn outside any card reads active =
 * false.
 */
val LocalCardState = staticCompositionLocalOf { CardState(active = false) }

private val CardShape = RoundedCornerShape(1.unit)

/**
 * A clickable card: [onClick] runs on a click anywhere on it, [onClickActionText] names that click
 * for assistive tools. The content sees the hover state through [LocalCardState].
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    onClickActionText: LocalizableString,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val i18n = LocalI18n.current
    // One remembered source feeds both hoverable and clickable, and the hovered state below is
    // collected from it.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    Box(
        modifier
            .clip(CardShape)
            .background(if (hovered) CrystalPalette.General.hover.current else CrystalPalette.General.cardBackground.current)
            .hoverable(interactionSource)
            .clickable(interactionSource, indication = null, onClickLabel = onClickActionText.localize(i18n), onClick = onClick),
    ) {
        // A new CardState is provided whenever hovered changes, so content sees active flip as the
        // pointer enters or leaves.
        CompositionLocalProvider(LocalCardState provides CardState(hovered)) {
            content()
        }
    }
}

/**
 * A card split in two: the body runs [onClick] ([button1ActionText]), the strip at its end runs
 * [onRunClick] ([runActionText]).
 */
@Composable
fun SplitCard(
    modifier: Modifier = Modifier,
    onRunClick: () -> Unit,
    onClick: () -> Unit,
    runActionText: LocalizableString,
    button1ActionText: LocalizableString,
    content: @Composable () -> Unit,
) {
    val i18n = LocalI18n.current
    val runLabel = runActionText.localize(i18n)
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val background = if (hovered) CrystalPalette.General.hover.current else CrystalPalette.General.cardBackground.current
    // Hover is tracked on the whole Row, so body and strip share one hovered state; the two
    // clickables below do not use this source.
    Row(modifier.clip(CardShape).background(background).hoverable(interactionSource)) {
        CompositionLocalProvider(LocalCardState provides CardState(hovered)) {
            // weight(1f) gives the body all the width the strip leaves, and fillMaxHeight makes
            // both targets span the row's height.
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .clickable(onClickLabel = button1ActionText.localize(i18n), onClick = onClick),
            ) {
                content()
            }
            // The run label, localized once above, serves both as the strip's click label and as
            // the arrow icon's description.
            SplitCardActionLayout(
                Modifier.fillMaxHeight().clickable(onClickLabel = runLabel, onClick = onRunClick),
            ) { size, containerSize, tint ->
                Icon(GenericImageKeys.ArrowRight, contentDescription = runLabel, size = size, containerSize = containerSize, tint = tint.current)
            }
        }
    }
}
