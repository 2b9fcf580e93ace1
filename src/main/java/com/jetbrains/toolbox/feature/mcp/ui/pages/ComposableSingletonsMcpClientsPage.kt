/*
 * Defines two composable lambdas for a JetBrains IDEs entry: a column with a bold title and
 * secondary text, and a row that shows the JetBrains icon beside that column.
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

internal val jetBrainsIdesText: @Composable ColumnScope.() -> Unit = { Text("JetBrains IDEs", fontWeight = FontWeight.SemiBold)
    SecondaryText("Works for all JetBrains tools with the AI Assistant turned on")
}

/**
 * The row reuses jetBrainsIdesText as the VerticalZebra content, so the two lambdas always render
 * together.
 */
internal val jetBrainsIdesRow: @Composable RowScope.() -> Unit = { Icon(JetBrainsImageKeys.JetBrains, size = 4.unit)
        VerticalZebra(spacing = 0.7.unit, content = jetBrainsIdesText)
 }
