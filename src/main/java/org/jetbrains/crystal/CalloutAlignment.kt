/*
 * Maps each callout side to a Compose Alignment. Top and Bottom are centered horizontally on their
 * edge, while Start and End are centered vertically on theirs.
 */
package org.jetbrains.crystal

import androidx.compose.ui.Alignment

enum class CalloutAlignment {
    Top, Bottom, Start, End;

    val alignment: Alignment
        get() =
            when (this) {
                CalloutAlignment.Top -> Alignment.TopCenter
                CalloutAlignment.Bottom -> Alignment.BottomCenter
                CalloutAlignment.Start -> Alignment.CenterStart
                CalloutAlignment.End -> Alignment.CenterEnd
            }
}
