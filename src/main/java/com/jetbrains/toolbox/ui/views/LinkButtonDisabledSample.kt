package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.LinkButton

/**
 * Kitchen sink row showing a disabled [LinkButton] that does nothing on click.
 */
internal val linkButtonDisabledSample: @Composable RowScope.() -> Unit = {
	LinkButton("Link button disabled", onClick = {}, enabled = false)
}
