/*
 * Passes each Unit-valued call on to UpdateScheduler2.invokePostCheck for its scheduler, tagged
 * with the DISK_SIZE_RECALCULATED event.
 */
package com.jetbrains.toolbox

internal class DiskSizeRecalculatedListener(private val scheduler: UpdateScheduler2) : (Unit) -> Unit {

    override fun invoke(p0: Unit) = onDiskSizeRecalculated(p0)

    private fun onDiskSizeRecalculated(p0: Unit) =
        UpdateScheduler2.invokePostCheck(scheduler = scheduler,
                                         event = Event.DISK_SIZE_RECALCULATED)
}
