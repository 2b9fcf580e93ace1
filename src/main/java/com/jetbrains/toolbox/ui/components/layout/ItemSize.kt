package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit

/** The sizes of an item row: each gives the size of the row's icon. */
enum class ItemSize(val iconSize: Dp) {
    S(2.unit),
    SM(2.5.unit),
    M(3.unit),
    L(4.unit);

    /** The text style of the row's description. */
    @Composable
    fun descriptionTextStyle(): TextStyle = MaterialTheme.typography.body2
}
