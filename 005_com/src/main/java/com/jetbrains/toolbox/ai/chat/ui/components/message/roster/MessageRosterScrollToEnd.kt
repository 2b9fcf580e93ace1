/*
 * Builds the content of an animated-visibility block holding a scroll-to-end button, remembering
 * its click handler per scope and scroll state so recompositions reuse the same handler.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun scrollToEndContent(
    scope: CoroutineScope,
    verticalScrollState: ScrollState
): @Composable AnimatedVisibilityScope.() -> Unit =
    {
        val onClick: () -> Unit = remember(scope, verticalScrollState) {
            {
                // The click handler is a plain function but animateScrollTo suspends, so the
                // animation runs in a coroutine launched from the given scope.
                scope.launch {
                    // maxValue is read when the coroutine starts, so the animation targets the end
                    // known at that moment.
                    verticalScrollState.animateScrollTo(verticalScrollState.maxValue)
                }
            }
        }

        ScrollToEndButton(
            onClick = onClick
        )
    }
