/*
 * Holds a BoxScope and, when invoked as a composable, draws the end blinker inside that box.
 */
package org.jetbrains.crystal

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.layout.EndBlinker

class TabSwitchEndBlinker(val box: BoxScope) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        box.EndBlinker()
    }
}
