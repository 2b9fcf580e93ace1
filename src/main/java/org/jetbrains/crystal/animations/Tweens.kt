/*
 * Sets the kit's animation timings: two durations, tween factories that use them with
 * FastOutSlowIn easing by default, and fade and vertical expand or shrink transitions built from
 * those tweens. The default variants run for 300 ms and the fast ones for 150 ms. Each transition
 * is created once at top level and shared by every caller.
 */
package org.jetbrains.crystal.animations

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically

/** Length of the kit's ordinary animations. */
const val DefaultAnimationDurationMillis: Int = 300

/** Length of the kit's quick animations (hover, small fades). */
const val FastAnimationDurationMillis: Int = 150

/**
 * With no arguments this gives 300 ms, FastOutSlowIn easing and no delay; the type parameter lets
 * one spec animate any value type.
 */
fun <T> defaultTween(
    durationMillis: Int = DefaultAnimationDurationMillis,
    easing: Easing = FastOutSlowInEasing,
    delayMillis: Int = 0
): TweenSpec<T> = tween(durationMillis = durationMillis, delayMillis = delayMillis, easing = easing)

/**
 * Unlike defaultTween, this takes no delay, so it always starts at once.
 */
fun <T> fastTween(
    durationMillis: Int = FastAnimationDurationMillis,
    easing: Easing = FastOutSlowInEasing
): TweenSpec<T> = tween(durationMillis = durationMillis, easing = easing)

/**
 * Plain fades over 300 ms.
 */
val defaultEnterTransition: EnterTransition = fadeIn(defaultTween())
val defaultExitTransition: ExitTransition = fadeOut(defaultTween())

/**
 * Plain fades over 150 ms.
 */
val fastEnterTransition: EnterTransition = fadeIn(fastTween())
val fastExitTransition: ExitTransition = fadeOut(fastTween())

/** Content grows from the top while it fades in. */
val defaultVerticalExpandTransition: EnterTransition = expandVertically(defaultTween()) + fadeIn(defaultTween())
/** Content shrinks to the top while it fades out. */
val defaultVerticalShrinkTransition: ExitTransition = shrinkVertically(defaultTween()) + fadeOut(defaultTween())

/**
 * The `+` runs the size change and the fade together, so both finish within the same 150 ms.
 */
val fastVerticalExpandTransition: EnterTransition = expandVertically(fastTween()) + fadeIn(fastTween())
val fastVerticalShrinkTransition: ExitTransition = shrinkVertically(fastTween()) + fadeOut(fastTween())
