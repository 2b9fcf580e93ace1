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
 * only their color differs.
 */
object Badge {

    @Composable
    fun Progress(
        size: Dp,
        modifier: Modifier = Modifier
    ) {
        Loader(modifier, size = size)
    }

    /**
     * The caller's modifier is chained after requiredSize and background, so it cannot change the
     * dot's size or fill. requiredSize also overrides the parent's constraints.
     */
    @Composable
    fun Active(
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
    fun Error(
        size: Dp,
        modifier: Modifier = Modifier
    ) = Box(
        Modifier
            .requiredSize(size)
            .background(CrystalPalette.Statuses.red.current, roundShape)
            .testTag("IconBadge")
            .then(modifier)
    )

    /**
     * Same shape and ordering as the status badges, drawn in the primary accent color.
     */
    @Composable
    fun Notification(
        size: Dp,
        modifier: Modifier = Modifier
    ) = Box(
        Modifier
            .requiredSize(size)
            .background(CrystalPalette.Blues.primaryAccent.current, roundShape)
            .then(modifier)
    )
}
