package com.jetbrains.toolbox.common.extensions

/**
 * Returns `null` if the collection is empty, otherwise this collection
 */
val <T, R : Collection<T>> R.nullIfEmpty: R?
    get() = if (isEmpty()) null else this

/**
 * The first element and the rest of the list, or `null` when the list is empty.
 */
fun <T> List<T>.headTail(): Pair<T, List<T>>? = if (isEmpty()) null else first() to drop(1)
