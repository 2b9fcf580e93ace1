package com.jetbrains.toolbox

/**
 * Method called to attach the entry item to its listener.
 */
internal class ApplyAttachAction(private val startRefreshTask: StartRefreshTask) : (AbstractItemListener) -> Unit {

    override fun invoke(listener: AbstractItemListener) {
        attach(listener)
    }

    fun attach(listener: AbstractItemListener) {
        listener.attachItem(startRefreshTask.item)
    }
}
