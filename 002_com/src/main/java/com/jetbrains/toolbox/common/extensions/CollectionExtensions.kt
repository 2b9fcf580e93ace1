package com.jetbrains.toolbox.common.extensions

/**
 * Returns `null` if the collection is empty, otherwise this collection
 */
val <T, R : Collection<T>> R.nullIfEmpty: R?
    get() = if (isEmpty()) null else this
