package com.jetbrains.toolbox.tools.model.subscription

/**
 * The registry a [Registry] implementation fills while it initializes: each id is registered once
 * and returned, so a property can be declared as `val X = registry.register(...)`.
 */
class WritableRegistry<T> : Registry<T> {
    private val entries = mutableListOf<T>()

    override val All: List<T>
        get() = entries.toList()

    fun register(id: T): T {
        entries.add(id)
        return id
    }
}
