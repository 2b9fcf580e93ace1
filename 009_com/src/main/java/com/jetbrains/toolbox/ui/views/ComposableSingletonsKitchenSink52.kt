package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

/**
 * Kitchen sink row showing a primary [Button] that does nothing on click.
 */
internal val buttonPrimarySample: @Composable RowScope.() -> Unit = {
	Button("Button primary", onClick = {}, primary = true)
}
