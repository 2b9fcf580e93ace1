package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import org.jetbrains.crystal.Button

/**
 * Kitchen sink sample: default, disabled and primary buttons.
 */
internal val buttonRow: @Composable RowScope.() -> Unit = {
    Button("Button", onClick = {})
    Button("Button", enabled = false, onClick = {})
    Button("Button", primary = true, onClick = {})
}
