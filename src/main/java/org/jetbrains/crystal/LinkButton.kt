/*
 * Wraps Link in a text style. ProvideTextStyle makes style the ambient text style, and Link is
 * composed inside it with text, modifier, enabled, external and onClick passed through unchanged.
 */
package org.jetbrains.crystal

import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

/**
 * A [Link] that runs [onClick] (it opens no address itself), in [style].
 */
@Composable
fun LinkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    external: Boolean = false,
    style: TextStyle = MaterialTheme.typography.body2,
) {
    ProvideTextStyle(style) {
        Link(
            text = text,
            modifier = modifier,
            enabled = enabled,
            external = external,
            onClick = onClick,
        )
    }
}
