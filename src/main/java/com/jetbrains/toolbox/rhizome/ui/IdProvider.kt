package com.jetbrains.toolbox.rhizome.ui

/**
 * Interface where the implementation is expected to produce ID values specific to that
 * implementation context.
 */
interface IdProvider<T> {

    /** Get the current ID value of the underlying implementation. */
    fun get(): T
}
