/*
 * Acts as a Boolean function telling whether the end blinker should show: display must be on and
 * row width plus scroll offset must stay below the content width.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * With row width 300 and content width 500, a scroll of 100 gives 400 < 500, so true, while a
 * scroll of 200 gives 500 < 500, so false.
 */
class TabSwitchDisplayEndBlinker(
    val scrollState: ScrollState,
    val displayBlinkersDelegate: State<Boolean>,
    val tabRowWidthStateDelegate: MutableState<Int>,
    val tabRowContentWidthStateDelegate: MutableState<Int>,
) : () -> Boolean {
    // True while part of the row content lies beyond the visible end.
    override fun invoke() =
        displayBlinkersDelegate.value &&
                (tabRowWidthStateDelegate.value + scrollState.value) <
                tabRowContentWidthStateDelegate.value
}
