/*
 * The start blinker shows only while display is on and the row is scrolled off its start, meaning
 * an offset above zero.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State

class TabSwitchDisplayStartBlinker(
    val scrollState: ScrollState,
    val displayBlinkersDelegate: State<Boolean>
) : () -> Boolean {
    override fun invoke() =
        displayBlinkersDelegate.value && scrollState.value > 0
}
