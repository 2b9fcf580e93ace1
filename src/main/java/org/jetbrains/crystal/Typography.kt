package org.jetbrains.crystal

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.crystal.theme.defaultTypography

/**
 * The kit's text styles beyond Material's: [htmlBody] is the body text of an HTML view.
 */
class KitTypography(val htmlBody: TextStyle)

/** The kit's text styles; by default the HTML body is the kit's body1, as SimpleHtmlView draws it. */
val LocalTypography = staticCompositionLocalOf { KitTypography(htmlBody = defaultTypography.body1) }

/** Text styles by weight: [medium] is the body text in medium weight. */
class TextStyles(val medium: TextStyle)

/** The kit's text styles by weight, from the kit's body1. */
val LocalTextStyles = staticCompositionLocalOf { TextStyles(medium = defaultTypography.body1.copy(fontWeight = FontWeight.Medium)) }
