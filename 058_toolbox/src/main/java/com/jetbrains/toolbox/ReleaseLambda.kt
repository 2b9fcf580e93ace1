package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

/**
 * Removes [item] from the owner's guards when invoked.
 */
internal class ReleaseLambda(private val owner: GuardRegistry, private val item: Guard) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        removeItem()
    }

    fun removeItem() {
        owner.guards.remove(item)
    }
}
