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

/**
 * Reduce boilerplate code for fade animation for single content composable.
 *
 * Should be used if you need to animate content composable
 * to make it appear and disappear over a short period of time.
 *
 * @param visible This is the visibility state of the composable. Everytime this
 * changes will trigger a transition. It is passed as the target state of the
 * [androidx.compose.animation.core.MutableTransitionState] driving the animation.
 * Each time a new value is passed to [visible] will trigger an
 * animation with either [enter] or [exit] animation.
 *
 * @param modifier The modifier to be applied to the animated content container.
 *
 * @param enter EnterTransition used for the appearing animation when content
 * [visible] is [true]. This defaults to [defaultEnterTransition].
 *
 * @param exit ExitTransition used for the disappearing animation when
 * content [visible] is [false]. This defaults to [defaultExitTransition].
 *
 * @param onAnimationStart This will be called when the animation first starts,
 * and provides the current [visible] state. This can be used
 * together with [onAnimationEnd] to
 * trigger side-effects probably in the [androidx.compose.runtime.SideEffect]
 * blocks.
 *
 * @param onAnimationEnd This will be called once the animation finishes,
 * and provides the final [visible] state. This can be used together
 * with [onAnimationStart] to
 * trigger side-effects probably in the [androidx.compose.runtime.SideEffect]
 * blocks.
 *
 * @param content Content that should appear with the [enter] when [visible] is
 * [true], and should disappear with the [exit] when [false].
 */
@Composable
fun FadeInOut(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = defaultEnterTransition,
    exit: ExitTransition = defaultExitTransition,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    enterTransition: EnterTransition = enter,
    exitTransition: ExitTransition = exit,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // Created once with the first value of visible, so the first composition starts idle and shows
    // or hides content without animating or firing any callback.
    val visibleState = remember { MutableTransitionState(visible) }
    // Updating the target on every composition is what starts a transition whenever visible
    // changes.
    visibleState.targetState = visible

    // Records that a start was reported, so onAnimationStart fires once per run and onAnimationEnd
    // fires only after a start.
    var animatedState by remember { mutableStateOf(false) }

    AnimatedVisibility(
        visibleState = visibleState,
        modifier = modifier,
        // Some screens name the transitions enterTransition and exitTransition; either name sets them.
        enter = enterTransition,
        exit = exitTransition,
        content = content
    )

    // Idle means the current state has reached the target and nothing is running. Flipping visible
    // mid-run keeps this false, so that run yields one start and one end.
    if (visibleState.isIdle) {
        if (animatedState) {
            // SideEffect runs after the composition is applied, so callbacks and the flag write
            // stay out of composition itself.
            SideEffect {
                animatedState = false
                // currentState now equals the final visibility: true after showing, false after
                // hiding.
                onAnimationEnd?.invoke(visibleState.currentState)
            }
        }
    } else {
        // This block runs after every composition while animating. The guard lets only the first
        // one report a start.
        SideEffect {
            if (!animatedState)
                // currentState has not reached the target yet, so this receives the visibility
                // before the change, such as false when showing.
                onAnimationStart?.invoke(visibleState.currentState)
            animatedState = true
        }
    }
}

/**
 * Reduce boilerplate code for fade animation for single content composable.
 *
 * Should be used if you need to animate content composable
 * to make it appear and disappear over a short period of time.
 *
 * @param visible This is the visibility state of the composable. Everytime this
 * changes will trigger a transition. It is passed as the target state of the
 * [androidx.compose.animation.core.MutableTransitionState] driving the animation.
 * Each time a new value is passed to [visible] will trigger an
 * animation with either [enter] or [exit] animation.
 *
 * @param modifier The modifier to be applied to the animated content container.
 *
 * @param enter EnterTransition used for the appearing animation when content
 * [visible] is [true]. This defaults to [fastEnterTransition].
 *
 * @param exit ExitTransition used for the disappearing animation when
 * content [visible] is [false]. This defaults to [fastExitTransition].
 *
 * @param onAnimationStart This will be called when the animation first starts,
 * and provides the current [visible] state. This can be used
 * together with [onAnimationEnd] to
 * trigger side-effects probably in the [androidx.compose.runtime.SideEffect]
 * blocks.
 *
 * @param onAnimationEnd This will be called once the animation finishes,
 * and provides the final [visible] state. This can be used together
 * with [onAnimationStart] to
 * trigger side-effects probably in the [androidx.compose.runtime.SideEffect]
 * blocks.
 *
 * @param content Content that should appear with the [enter] when [visible] is
 * [true], and should disappear with the [exit] when [false].
 */
@Composable
fun FastFadeInOut(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition = fastEnterTransition,
    exit: ExitTransition = fastExitTransition,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    enterTransition: EnterTransition = enter,
    exitTransition: ExitTransition = exit,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) = FadeInOut(
    visible = visible,
    modifier = modifier,
    enter = enterTransition,
    exit = exitTransition,
    onAnimationStart = onAnimationStart,
    onAnimationEnd = onAnimationEnd,
    content = content,
)

/**
 * Shows [content] for a value while [targetState] holds one, fading it in when a value appears
 * and out when it turns null. While fading out, [content] keeps getting the last value shown.
 *
 * @param onTransitionStart called when a transition starts, with true when the value appears
 * and false when it goes.
 */
@Composable
fun <T : Any> FadeInOut(
    targetState: T?,
    modifier: Modifier = Modifier,
    enterTransition: EnterTransition = defaultEnterTransition,
    exitTransition: ExitTransition = defaultExitTransition,
    onTransitionStart: ((Boolean) -> Unit)? = null,
    content: @Composable AnimatedVisibilityScope.(T) -> Unit
) {
    // The last value shown, kept so the exit animation still has something to draw.
    var lastValue by remember { mutableStateOf(targetState) }
    if (targetState != null) lastValue = targetState

    FadeInOut(
        visible = targetState != null,
        modifier = modifier,
        enter = enterTransition,
        exit = exitTransition,
        // onAnimationStart gets the visibility before the change, so the new one is its opposite.
        onAnimationStart = onTransitionStart?.let { onStart -> { wasVisible -> onStart(!wasVisible) } },
    ) {
        lastValue?.let { content(it) }
    }
}
