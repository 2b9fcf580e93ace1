/*
 * Presents Link as a text button with no url, defaulting external to false and style to body2.
 */
package compose.components

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

@Composable
fun LinkButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    external: Boolean = false,
    style: TextStyle = MaterialTheme.typography.body2,
) {
    // The wrapper lambda is remembered with onClick as its key, so Link gets the same instance
    // until a different onClick arrives.
    Link(
        text = text,
        modifier = modifier,
        onClick = remember(onClick) { { onClick() } },
        enabled = enabled,
        external = external,
        style = style,
    )
}
