/*
 * Holds a BoxScope and, when invoked as a composable, draws the start blinker inside that box,
 * mirroring the end-blinker wrapper.
 */
package org.jetbrains.crystal

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.layout.StartBlinker

class TabSwitchStartBlinker(val box: BoxScope) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        box.StartBlinker()
    }
}
