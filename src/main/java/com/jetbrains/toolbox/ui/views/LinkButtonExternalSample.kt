package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.LinkButton

/**
 * Kitchen sink row showing an external [LinkButton] that does nothing on click.
 */
internal val linkButtonExternalSample: @Composable RowScope.() -> Unit = {
	LinkButton("Link button external", onClick = {}, external = true)
}
