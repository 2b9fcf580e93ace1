/*
 * Holds one composable row-content lambda that draws an icon beside a translated label in
 * secondary text style, so a course card can reuse a single lambda instance.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.DefaultIconSize as defaultIconSize
import org.jetbrains.crystal.theme.CrystalPalette

object `ComposableSingletons$CourseCardKt` {
    // Row content of the course card: a stats icon next to the "Beginner-friendly" label
    internal val `lambda$1482318439`: @Composable RowScope.() -> Unit = {
        Icon(AcademyImageKeys.stats, null, defaultIconSize, null, CrystalPalette.General.secondaryIcon.current)
        SecondaryText(LocalI18n.current.tr("Beginner-friendly"), style = MaterialTheme.typography.body2)
    }
}
