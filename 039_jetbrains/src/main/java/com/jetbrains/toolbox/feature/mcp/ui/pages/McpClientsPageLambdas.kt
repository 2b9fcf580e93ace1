/*
 * Builds the IDE client entry for the clients page. It shows a brand icon, followed by a stack of
 * a bold title over a secondary description. The description is its own ColumnScope lambda, passed
 * as VerticalZebra's content.
 */
package com.jetbrains.toolbox.feature.mcp.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * The ColumnScope receiver matches the type of VerticalZebra's content slot.
 */
private val ideClientDescription: @Composable ColumnScope.() -> Unit = {
    Text("Northwind IDEs", fontWeight = FontWeight.SemiBold)
    SecondaryText("Works for all Northwind tools with the AI Assistant turned on")
}

/**
 * The RowScope receiver means this must run inside a Row. The icon is 4.unit wide, and 0.7.unit
 * goes to VerticalZebra.
 */
internal val ideClientRow: @Composable RowScope.() -> Unit = {
    Icon(JetBrainsImageKeys.jetBrains, size = 4.unit)
    VerticalZebra(0.7.unit, content = ideClientDescription)
}
