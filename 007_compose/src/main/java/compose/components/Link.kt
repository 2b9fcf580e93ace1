/*
 * Wraps jewel.Link, passing every parameter through unchanged and adding a hover colour read from
 * LINK_HOVER_COLOR.current during composition, so the colour comes from whatever value the
 * surrounding composition supplies.
 */
package compose.components

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.LINK_HOVER_COLOR

/**
 * The external flag defaults to true only when url is neither null nor empty, so a url of "" gives
 * false. The style defaults to body1 of the current MaterialTheme.
 */
@Composable
fun Link(
    text: String,
    modifier: Modifier = Modifier,
    url: String? = null,
    onClick: () -> Unit = {},
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    leadingIconSize: Dp? = null,
    leadingIconModifier: Modifier = Modifier,
    external: Boolean = !url.isNullOrEmpty(),
    style: TextStyle = MaterialTheme.typography.body1,
) = jewel.Link(
    text = text,
    modifier = modifier,
    url = url,
    onClick = onClick,
    enabled = enabled,
    leadingIcon = leadingIcon,
    leadingIconSize = leadingIconSize,
    leadingIconModifier = leadingIconModifier,
    external = external,
    style = style,
    hoverColor = LINK_HOVER_COLOR.current,
)
