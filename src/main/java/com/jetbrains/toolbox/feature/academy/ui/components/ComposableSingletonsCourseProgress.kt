/*
 * Supplies the progress content for a course that is not started: the learn image and a translated
 * label in the palette's secondary icon color, both passed to ProgressText.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.theme.CrystalPalette

internal val notStartedProgress: @Composable () -> Unit = {
    val image: ImageKey = AcademyImageKeys.Learn
    val text = LocalI18n.current.tr("Not started yet")
    val color: Color = CrystalPalette.General.secondaryIcon.current
    ProgressText(image, text, color)
}
