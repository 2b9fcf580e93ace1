package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

/**
 * Kitchen sink row showing a disabled primary [Button] that does nothing on click.
 */
internal val buttonPrimaryDisabledSample: @Composable RowScope.() -> Unit = {
	Button("Button primary disabled", onClick = {}, enabled = false, primary = true)
}
