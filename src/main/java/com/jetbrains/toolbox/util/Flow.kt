package com.jetbrains.toolbox.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.take

suspend fun <T> StateFlow<T>.onChange(operation: suspend (old: T, new: T) -> Unit) {
    onChange(value, operation)
}

suspend fun <T> Flow<T>.onChange(initial: T, operation: suspend (old: T, new: T) -> Unit) {
    var previous = initial
    collect {
        operation(previous, it)
        previous = it
    }
}

/**
 * Updates the element satisfying [predicate] in the list using [update] if found,
 * the update is an atomic operation, only the update function is restarted
 * if the list was modified between the update computation and the operation trying to apply it.
 *
 * If [update] returns `null`, the element is removed from the list.
 * If the element is not found [update] gets `null` to append a new element.
 *
 * @param update the transformation to apply to the element found, or [null] if no elements satisfies [predicate].
 * @param predicate the predicate used to look for an element to update.
 * @return the original (that is before applying [update]) element found, or [null] if no element satisfied the [predicate].
 */
fun <T> MutableStateFlow<List<T>>.getAndUpdateInPlace(
    update: (oldValue: T?) -> T?,
    predicate: (T) -> Boolean
): T? {
    while (true) {
        val oldList = value
        val item = oldList.find(predicate)
        val newItem = update(item)
        val newList = oldList.filterNot(predicate) + listOfNotNull(newItem)
        if (compareAndSet(oldList, newList)) return item
    }
}

/**
 * Replaces the element satisfying [predicate] in the list with [update] if found,
 * the replacement is an atomic operation, only the replacement computation
 * is restarted if the list was modified before the operation
 * trying to apply it was done.
 *
 * Semantically the same as calling [getAndUpdateInPlace] with `{ update }` for [update].
 *
 * @param update the replacement.
 * @param predicate the predicate used to look for an element to replace.
 * @return the element replaced if found or `null` otherwise.
 */
fun <T> MutableStateFlow<List<T>>.getAndReplace(update: T?, predicate: (T) -> Boolean): T? =
    getAndUpdateInPlace({ update }, predicate)

suspend fun <T : Any> StateFlow<T?>.firstNotNull(): T {
    var result: T? = null
    dropWhile { it == null }.take(1).collect { result = it }
    return result!!
}
