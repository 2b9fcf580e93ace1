/*
 * Releases the scheduler's install manager first, and only then tells every listener that the
 * panel for target was reset.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class PanelResetter(val scheduler: UpdateScheduler, val target: Guard) : Lambda<Unit>(0), () -> Unit {
   fun resetPanel() {
      this.scheduler.installManager.release()
      UpdateScheduler.forEachListenerStatic(this.scheduler) { listener: UpdateListener -> listener.onPanelReset(this.target) }
   }

   override operator fun invoke() {
      this.resetPanel()
   }
}
