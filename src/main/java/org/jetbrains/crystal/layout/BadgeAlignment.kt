package org.jetbrains.crystal.layout

import androidx.compose.ui.Alignment

/**
 * The corner of the content a badge sits on.
 */
enum class BadgeAlignment {
    TopStart, TopEnd, BottomStart, BottomEnd;

    fun toAlignment(): Alignment = when (this) {
        TopStart -> Alignment.TopStart
        TopEnd -> Alignment.TopEnd
        BottomStart -> Alignment.BottomStart
        BottomEnd -> Alignment.BottomEnd
    }
}
