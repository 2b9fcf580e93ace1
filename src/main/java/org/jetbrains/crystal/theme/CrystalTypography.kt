package org.jetbrains.crystal.theme

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.text.TextStyle

/**
 * The kit's text styles by the role their callers name; each is the ambient text style in the palette color of its role.
 */
object CrystalTypography {
    object Regular {
        /** The ambient text style itself, read as `default.current`. */
        val default: CompositionLocal<TextStyle> = LocalTextStyle
    }

    /** A key/value property row: the key in the secondary text color, the value in the primary one. */
    object Property {
        val DefaultKey: TextStyle
            @Composable get() = LocalTextStyle.current.copy(color = CrystalPalette.General.secondaryText.current)
        val DefaultValue: TextStyle
            @Composable get() = LocalTextStyle.current.copy(color = CrystalPalette.General.primaryText.current)
    }

    object Status {
        /** A status line's secondary text. */
        val Secondary: TextStyle
            @Composable get() = LocalTextStyle.current.copy(color = CrystalPalette.General.secondaryText.current)
    }
}
