/*
 * Provides two ColumnHeader overloads that pass every argument unchanged to
 * org.jetbrains.crystal.layout.ColumnHeader. They differ only in how the title is given: as a
 * plain string or as a composable titleContent slot. Both default the colour to the palette's
 * secondary text, the style to MaterialTheme body1 and the padding to
 * DefaultGatewayColumnHeaderPadding, so callers pass only what differs.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Default padding shared by both overloads: 1 unit horizontally and 0.75 unit vertically.
 */
val DefaultGatewayColumnHeaderPadding = PaddingValues(horizontal = 1.unit, vertical = 0.75.unit)

/**
 * String-title variant, where accessibleContent defaults to title, so a header titled "Tools" also
 * gets "Tools" as its accessible text unless the caller overrides it.
 */
@Composable
fun ColumnHeader(
    title: String,
    accessibleContent: String = title,
    modifier: Modifier = Modifier,
    titleColor: Color = CrystalPalette.General.secondaryText.current,
    titleStyle: TextStyle = MaterialTheme.typography.body1,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues = DefaultGatewayColumnHeaderPadding,
    onClick: () -> Unit = {},
    customContent: @Composable (() -> Unit)? = null
) {
    org.jetbrains.crystal.layout.ColumnHeader(
        title = title,
        accessibleContent = accessibleContent,
        modifier = modifier,
        titleColor = titleColor,
        titleStyle = titleStyle,
        clickable = clickable,
        expanded = expanded,
        paddingValues = paddingValues,
        onClick = onClick,
        customContent = customContent
    )
}

/**
 * Slot variant for titles drawn as composable content, where accessibleContent is required because
 * no string title exists to fall back on.
 */
@Composable
fun ColumnHeader(
    accessibleContent: String,
    modifier: Modifier = Modifier,
    titleColor: Color = CrystalPalette.General.secondaryText.current,
    titleStyle: TextStyle = MaterialTheme.typography.body1,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues = DefaultGatewayColumnHeaderPadding,
    onClick: () -> Unit = {},
    customContent: @Composable (() -> Unit)? = null,
    titleContent: @Composable () -> Unit
) {
    org.jetbrains.crystal.layout.ColumnHeader(
        accessibleContent = accessibleContent,
        modifier = modifier,
        titleColor = titleColor,
        titleStyle = titleStyle,
        clickable = clickable,
        expanded = expanded,
        paddingValues = paddingValues,
        onClick = onClick,
        customContent = customContent,
        titleContent = titleContent
    )
}
