package com.jetbrains.toolbox.rhizome.ui

/** Provides ID values produced by the captured [computeValue] function. */
internal class CapturedIdProvider<T> internal constructor(private val computeValue: () -> T) :
    IdProvider<T> {

    /**
     * Calls computeValue on every get; nothing is cached between calls.
     */
    override fun get(): T {
        return computeValue()
    }
}
