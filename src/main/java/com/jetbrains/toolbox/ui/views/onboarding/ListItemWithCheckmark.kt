package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.DefaultIconSize
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.SpacedRow
import androidx.compose.ui.Alignment

/**
 * A dropdown entry: the [text] after a checkmark when [isSelected], after an empty space of the
 * checkmark's size otherwise, so the texts of all entries line up.
 */
@Composable
fun ListItemWithCheckmark(text: String, isSelected: Boolean) {
    SpacedRow(0.5.unit, verticalAlignment = Alignment.CenterVertically) {
        if (isSelected) {
            Icon(GenericImageKeys.Checkmark)
        } else {
            Spacer(Modifier.size(DefaultIconSize))
        }
        Text(text)
    }
}
