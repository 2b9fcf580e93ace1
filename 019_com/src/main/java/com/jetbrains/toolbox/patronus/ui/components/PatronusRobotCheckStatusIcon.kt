/*
 * Chooses the status icon for a robot check inside a 40dp square slot, using the same mapping as
 * the attempt icon. A running check shows a loader, success a green checkmark and failure a red
 * error mark. Scheduled and skipped checks share the grey delete mark. Any StepStatus value not
 * listed falls through to a grey collapse icon, so something is always drawn.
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
internal fun PatronusRobotCheckStatusIcon(status: StepStatus) {
    // With 10dp of padding inside the 40dp size, the icon or loader is centred in a 20dp area: 40
    // − 2 × 10 = 20.
    Box(
        modifier = Modifier
            .size(40.dp)
            .padding(10.dp),
        contentAlignment = Center
    ) {
        // Branch order does not matter here because each case matches one exact status; the else
        // branch catches only values not named above.
        when (status) {
            StepStatus.RUNNING -> Loader()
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

            else -> Icon(
                GenericImageKeys.collapse,
                tint = CrystalPalette.Grays.white53
            )
        }
    }
}
