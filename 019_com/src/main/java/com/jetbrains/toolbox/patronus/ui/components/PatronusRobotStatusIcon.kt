/*
 * Chooses the status icon for a robot as a whole. A running robot shows a loader, success a green
 * checkmark, failure a red error mark and a skipped robot a grey delete mark. Every other status,
 * SCHEDULED included, reaches the empty else branch and draws nothing, yet the Box keeps its 40dp
 * footprint.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment.Companion.Center
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun PatronusRobotStatusIcon(status: StepStatus) {
    // The slot has a fixed size, so it takes the same space whether the when below draws an icon,
    // a loader or nothing.
    Box(
        modifier = Modifier
            .size(40.dp)
            .padding(10.dp),
        contentAlignment = Center
    ) {
        // SCHEDULED is not listed here, unlike the two check icons, so a scheduled robot leaves
        // this slot blank instead of showing the delete mark.
        when (status) {
            StepStatus.RUNNING -> Loader()
            StepStatus.SUCCESS -> Icon(
                GenericImageKeys.checkmark,
                tint = CrystalPalette.Statuses.green.current
            )

            StepStatus.FAILED -> Icon(
                GenericImageKeys.error,
                tint = CrystalPalette.Statuses.red.current
            )

            StepStatus.SKIPPED -> Icon(
                GenericImageKeys.delete,
                tint = CrystalPalette.Grays.white53
            )

            else -> {}
        }
    }
}
