package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

/**
 * Runs the coordinator's update for [item] and then passes it to the state holder.
 */
internal class DisposeLambda(
    private val owner: UpdateCoordinator,
    private val item: UpdateTrigger,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        disposeItem()
    }

    fun disposeItem() {
        owner.runUpdateTimedOf(item)
        owner.stateHolder.update(item)
    }
}
