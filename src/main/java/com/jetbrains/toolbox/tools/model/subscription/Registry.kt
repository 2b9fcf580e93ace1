package com.jetbrains.toolbox.tools.model.subscription

/**
 * A fixed set of well-known ids; [All] lists them in the order they were registered.
 */
interface Registry<T> {
    val All: List<T>
}
