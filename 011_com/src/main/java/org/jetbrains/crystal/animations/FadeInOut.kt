/*
 * Shows content through AnimatedVisibility driven by a remembered MutableTransitionState, and
 * reports when each show or hide transition starts and ends through optional callbacks. A
 * remembered flag, changed only inside SideEffect blocks, records whether a transition is running,
 * so each callback fires once per transition and not on every recomposition. FastFadeInOut
 * forwards all of its arguments unchanged, differing only in its default transitions.
 */
package org.jetbrains.crystal.animations

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun FadeInOut(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = defaultEnterTransition,
    exit: ExitTransition = defaultExitTransition,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // Code to make a visibility animation triggered
    val visibleState = remember { MutableTransitionState(visible) }
    // Setting the target on every composition starts a transition whenever it differs from
    // currentState; until it settles, isIdle stays false.
    visibleState.targetState = visible

    // Flag "animation in progress" prevents too early
    // state changes on the second composition.
    var animatedState by remember { mutableStateOf(false) }

    AnimatedVisibility(visibleState, modifier, enter, exit, content = content)

    // Idle means currentState has reached targetState, so a transition has just finished or none
    // has run.
    if (visibleState.isIdle) {
        // The end callback fires only after a recorded start, so the first composition and later
        // idle recompositions stay silent.
        if (animatedState) {
            SideEffect {
                animatedState = false
                onAnimationEnd?.invoke(visibleState.currentState)
            }
        }
    } else {
        // The flag stays true across recompositions during one transition, so the start callback
        // fires once, with the state before the change (false when fading in); the end callback
        // receives the settled state.
        SideEffect {
            if (!animatedState) {
                onAnimationStart?.invoke(visibleState.currentState)
            }
            animatedState = true
        }
    }
}

@Composable
fun FastFadeInOut(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = fastEnterTransition,
    exit: ExitTransition = fastExitTransition,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) = FadeInOut(visible, modifier, enter, exit, onAnimationStart, onAnimationEnd, content)
