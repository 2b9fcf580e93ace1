/*
 * Draws an enroll option as a row with half-unit spacing, holding the option's image when it has
 * one and then a chevron-down icon.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.DefaultIconSize
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.layout.SpacedRow

internal val enrollButtonOptionContent: @Composable (EnrollButtonOption) -> Unit = { option ->
    SpacedRow(0.5.unit) {
        // With a null image, the row holds only the chevron.
        option.image?.let {
            Image(
                it,
                modifier = Modifier.size(DefaultIconSize)
            )
        }

        Icon(key = GenericImageKeys.ChevronDown)
    }
}
