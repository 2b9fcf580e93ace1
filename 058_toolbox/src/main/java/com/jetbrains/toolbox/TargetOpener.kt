/*
 * Tells each listener of the scheduler, through forEachListenerStatic, that the given target was
 * opened; the class keeps no state.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class TargetOpener(val scheduler: UpdateScheduler) : Lambda<Unit>(1), (Guard) -> Unit {
   override operator fun invoke(target: Guard) {
      this.openTarget(target)
   }

   fun openTarget(target: Guard) {
      UpdateScheduler.forEachListenerStatic(this.scheduler) { listener: UpdateListener -> listener.onTargetOpened(target) }
   }
}
