/*
 * Maps a step status to an icon in a fixed square slot. A running step shows a loader, success a
 * green checkmark and failure a red error mark. Scheduled and skipped steps both show the grey
 * delete mark. Unlike its two sibling icon functions, this when has no else branch, so only the
 * five listed statuses draw anything.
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
internal fun PatronusRobotCheckAttemptStatusIcon(status: StepStatus) {
    // Size is applied before padding, so the slot stays 40dp on the outside and its content is
    // centred in the 20dp left after 10dp on each side.
    Box(
        modifier = Modifier
            .size(40.dp)
            .padding(10.dp),
        contentAlignment = Center
    ) {
        when (status) {
            StepStatus.RUNNING -> Loader()
            // SCHEDULED and SKIPPED use the same grey delete icon and tint, so these two states
            // look identical in this slot.
            StepStatus.SCHEDULED -> Icon(
                GenericImageKeys.delete,
                tint = CrystalPalette.Grays.white53
            )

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
        }
    }
}
