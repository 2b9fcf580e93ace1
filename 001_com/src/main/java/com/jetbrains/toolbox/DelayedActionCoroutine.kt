/*
 * Suspending wrapper that adds the clock's current element, read at call time, as steps to the
 * progress controller.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref.LongRef

internal suspend fun delayedActionCoroutine(clock: LongRef, progress: ProgressController) {
    progress.addSteps(clock.element)
}
