/*
 * Holds a box scope so that the start blinker can be drawn inside that box from a callback that
 * receives an animated visibility scope.
 */
package org.jetbrains.crystal

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.layout.StartBlinker

internal class TabSwitchStartBlinker(
        private val box: BoxScope
) {
        @Composable
        operator fun invoke(fastFadeInOut: AnimatedVisibilityScope) = with(box) {
                StartBlinker()
        }
}
