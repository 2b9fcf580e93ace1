package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

/**
 * Kitchen sink row showing a disabled danger [Button] that does nothing on click.
 */
internal val buttonDefaultDangerDisabledSample: @Composable RowScope.() -> Unit = {
	Button("Button default danger disabled", onClick = {}, enabled = false, danger = true)
}
