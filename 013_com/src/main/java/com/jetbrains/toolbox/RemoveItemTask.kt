/*
 * Runs a check for the event through UpdateScheduler2, then schedules another through the owner's
 * triggers.
 */
package com.jetbrains.toolbox

class RemoveItemTask internal constructor(private val owner: UpdateScheduler2, private val item: ActionEvent) :
    Function0<Unit> {

    public override fun invoke() {
        execute()
    }

    public fun execute() {
        UpdateScheduler2.invokePerformCheck(this.owner, this.item)
        this.owner.getTriggers().scheduleCheck(this.item)
    }
}
