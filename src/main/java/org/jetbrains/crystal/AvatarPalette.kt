/*
 * Holds the fixed list of gradient pairs that avatars draw from. Each pair has a start and an end
 * ThemeColor, and each ThemeColor is built from two Colors. Avatar uses only the current value of
 * each ThemeColor.
 */
package org.jetbrains.crystal

import androidx.compose.ui.graphics.Color

object AvatarPalette : ColorPalette {
    /**
     * The getter builds a new nine-entry array on every read, so changing a returned array never
     * affects later reads.
     */
    override val gradients: Array<Pair<ThemeColor, ThemeColor>>
        get() = arrayOf(
            ThemeColor(Color(0xFFDB3D3C), Color(0xFFCE443C)) to ThemeColor(Color(0xFFFF8E42), Color(0xFFE77E41)),
            ThemeColor(Color(0xFFF57236), Color(0xFFE27237)) to ThemeColor(Color(0xFFFCBA3F), Color(0xFFE8A83E)),
            ThemeColor(Color(0xFF2BC8BB), Color(0xFF2DBCAD)) to ThemeColor(Color(0xFF36EBAE), Color(0xFF35D6A4)),
            ThemeColor(Color(0xFF359AF2), Color(0xFF3895E1)) to ThemeColor(Color(0xFF57DBFF), Color(0xFF51C5EA)),
            ThemeColor(Color(0xFF8379FB), Color(0xFF7B75E8)) to ThemeColor(Color(0xFF85A8FF), Color(0xFF7D99EB)),
            ThemeColor(Color(0xFF7E54B5), Color(0xFF7854AD)) to ThemeColor(Color(0xFF9486FF), Color(0xFF897AE6)),
            ThemeColor(Color(0xFFD63CC8), Color(0xFF8F4593)) to ThemeColor(Color(0xFFF582B9), Color(0xFFB572E3)),
            ThemeColor(Color(0xFF954294), Color(0xFFC840B9)) to ThemeColor(Color(0xFFC87DFF), Color(0xFFE074AE)),
            ThemeColor(Color(0xFFE75371), Color(0xFFD75370)) to ThemeColor(Color(0xFFFF78B5), Color(0xFFE96FA3))
        )
}
