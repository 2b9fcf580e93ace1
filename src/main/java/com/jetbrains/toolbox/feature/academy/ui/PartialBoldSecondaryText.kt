package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.crystal.SecondaryText

/** A secondary text set in bold, as the lead word of a subtitle line ("Completed"). */
@Composable
fun PartialBoldSecondaryText(text: String) {
    SecondaryText(text, style = LocalTextStyle.current.copy(fontWeight = FontWeight.Bold))
}
