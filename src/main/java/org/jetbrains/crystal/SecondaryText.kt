package org.jetbrains.crystal

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun SecondaryText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    // The color always comes from SECONDARY_TEXT_COLOR, overriding any color set in style. Callers
    // cannot change it through this function's parameters.
    Text(
        text = text,
        color = SECONDARY_TEXT_COLOR.current,
        style = style,
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines,
        modifier = modifier
    )
}

/**
 * The same text for callers that name the style `textStyle`.
 */
@Composable
fun SecondaryText(text: String, textStyle: TextStyle, modifier: Modifier = Modifier) =
    SecondaryText(text = text, modifier = modifier, style = textStyle)

/**
 * A field's hint (placeholder) text, in the placeholder color the kit's Input gives its own placeholder.
 */
@Composable
fun HintText(text: String, modifier: Modifier = Modifier) =
    Text(text = text, modifier = modifier, color = CrystalPalette.General.tertiaryText.current)
