package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Button

/**
 * Kitchen sink row showing a text-only [Button] that does nothing on click.
 */
internal val buttonTextSample: @Composable RowScope.() -> Unit = {
	Button("Button text", onClick = {}, textButton = true)
}
