/*
 * Draws small status markers whose kind is a Badge value, and invoking that value with a size
 * dispatches to one private composable per kind. The four dots share one build: a Box of exactly
 * size by size, filled in roundShape with a palette color, with the caller's modifier chained
 * last. Progress hands its size and modifier to Loader instead.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Each badge is a dot of the given size. The status badges share the "IconBadge" test tag, and
 * only their color differs. A badge is a value ([WithBadge] takes one) and draws itself when
 * invoked with a size; [None] draws nothing.
 */
enum class Badge {
    None, Progress, Active, Error, Warning, Notification;

    /**
     * The when is an expression over the enum, so each constant needs a branch or this won't
     * compile; None returns Unit and emits nothing.
     */
    @Composable
    operator fun invoke(
        size: Dp,
        modifier: Modifier = Modifier
    ) = when (this) {
        None -> Unit
        Progress -> ProgressDot(size, modifier)
        Active -> ActiveDot(size, modifier)
        Error -> ErrorDot(size, modifier)
        Warning -> WarningDot(size, modifier)
        Notification -> NotificationDot(size, modifier)
    }
}

@Composable
private fun ProgressDot(
        size: Dp,
        modifier: Modifier = Modifier
    ) {
        Loader(modifier, size = size)
    }

@Composable
private fun ActiveDot(
        size: Dp,
        modifier: Modifier = Modifier
    ) = Box(
        Modifier
            .requiredSize(size)
            .background(CrystalPalette.Statuses.green.current, roundShape)
            .testTag("IconBadge")
            .then(modifier)
    )

@Composable
private fun ErrorDot(
        size: Dp,
        modifier: Modifier = Modifier
    ) = Box(
        Modifier
            .requiredSize(size)
            .background(CrystalPalette.Statuses.red.current, roundShape)
            .testTag("IconBadge")
            .then(modifier)
    )

@Composable
private fun WarningDot(
        size: Dp,
        modifier: Modifier = Modifier
    ) = Box(
        Modifier
            .requiredSize(size)
            .background(CrystalPalette.Statuses.yellow.current, roundShape)
            .testTag("IconBadge")
            .then(modifier)
    )

@Composable
private fun NotificationDot(
        size: Dp,
        modifier: Modifier = Modifier
    ) = Box(
        Modifier
            .requiredSize(size)
            .background(CrystalPalette.Blues.primaryAccent.current, roundShape)
            .then(modifier)
    )
