package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.ui.components.SubtitleScaffoldDefaults
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.CrystalPalette

/** The rocket that marks a beginner-friendly course, at subtitle icon size. */
@Composable
fun BeginnerFriendlyIcon() {
    Icon(key = AcademyImageKeys.Rocket, size = SubtitleScaffoldDefaults.iconSize, tint = CrystalPalette.General.secondaryIcon.current)
}
