/*
 * Turns several StateFlows into one read-only StateFlow, and edits a list held in a
 * MutableStateFlow in one atomic step. Each public combineStates overload packs its flows into a
 * list in argument order and hands it to combineStateList. Its transform then takes the values
 * back out by index and casts them to their types. The casts are unchecked, but they hold because
 * slot k of the list is always the value of the k-th flow. Under @JvmMultifileClass, Java callers
 * find these functions on the FlowExtensionsKt facade.
 */
@file:JvmName("FlowExtensionsKt")
@file:JvmMultifileClass
@file:Suppress("DEPRECATION", "UNCHECKED_CAST")

package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

/**
 * A StateFlow whose value is [transform] of the current values of [flows], read on every access,
 * and whose collectors see the combined values as any of the flows change.
 */
private fun <R> combineStateList(flows: List<StateFlow<*>>, transform: (List<Any?>) -> R): StateFlow<R> =
  DerivedStateFlow({ transform(flows.map { it.value }) }, combine(flows) { values -> transform(values.toList()) })

/** Combines the states of all flows of this list into one state. */
@JvmName("combineStatesOfList")
fun <T, R> List<StateFlow<T>>.combineStates(transform: (List<T>) -> R): StateFlow<R> =
  combineStateList(this) { values -> transform(values as List<T>) }

/**
 * The value is transform of both current values in argument order. With flow1 at 1, flow2 at 2 and
 * transform x + y, it reads 3, and once flow2 becomes 5 it reads 6. transform also runs on every
 * read of value, so it should be cheap.
 */
fun <T1, T2, R> combineStates(
  flow1: StateFlow<T1>,
  flow2: StateFlow<T2>,
  transform: (T1, T2) -> R,
): StateFlow<R> = combineStateList(listOf(flow1, flow2)) { v -> transform(v[0] as T1, v[1] as T2) }

/**
 * Without its own JVM name, this receiver form would compile to the same JVM signature as the
 * two-flow function above (two StateFlows and a Function2), and the two would clash; the receiver
 * becomes the first value.
 */
@JvmName("combineStatesWith")
fun <T1, T2, R> StateFlow<T1>.combineStates(
  flow2: StateFlow<T2>,
  transform: (T1, T2) -> R,
): StateFlow<R> = combineStateList(listOf(this, flow2)) { v -> transform(v[0] as T1, v[1] as T2) }

/**
 * Every arity up to nine flows has a plain form and a receiver form built the same way; only the
 * number of list slots changes.
 */
fun <T1, T2, T3, R> combineStates(
  flow1: StateFlow<T1>,
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  transform: (T1, T2, T3) -> R,
): StateFlow<R> = combineStateList(listOf(flow1, flow2, flow3)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3) }

@JvmName("combineStatesWith")
fun <T1, T2, T3, R> StateFlow<T1>.combineStates(
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  transform: (T1, T2, T3) -> R,
): StateFlow<R> = combineStateList(listOf(this, flow2, flow3)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3) }

/**
 * Slot v[3] holds flow4's value. A flow added to an overload must sit at the same index in both
 * the list and the transform call, or values reach the wrong parameters.
 */
fun <T1, T2, T3, T4, R> combineStates(
  flow1: StateFlow<T1>,
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  transform: (T1, T2, T3, T4) -> R,
): StateFlow<R> = combineStateList(listOf(flow1, flow2, flow3, flow4)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4) }

@JvmName("combineStatesWith")
fun <T1, T2, T3, T4, R> StateFlow<T1>.combineStates(
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  transform: (T1, T2, T3, T4) -> R,
): StateFlow<R> = combineStateList(listOf(this, flow2, flow3, flow4)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4) }

fun <T1, T2, T3, T4, T5, R> combineStates(
  flow1: StateFlow<T1>,
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  flow5: StateFlow<T5>,
  transform: (T1, T2, T3, T4, T5) -> R,
): StateFlow<R> = combineStateList(listOf(flow1, flow2, flow3, flow4, flow5)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4, v[4] as T5) }

@JvmName("combineStatesWith")
fun <T1, T2, T3, T4, T5, R> StateFlow<T1>.combineStates(
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  flow5: StateFlow<T5>,
  transform: (T1, T2, T3, T4, T5) -> R,
): StateFlow<R> = combineStateList(listOf(this, flow2, flow3, flow4, flow5)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4, v[4] as T5) }

fun <T1, T2, T3, T4, T5, T6, R> combineStates(
  flow1: StateFlow<T1>,
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  flow5: StateFlow<T5>,
  flow6: StateFlow<T6>,
  transform: (T1, T2, T3, T4, T5, T6) -> R,
): StateFlow<R> = combineStateList(listOf(flow1, flow2, flow3, flow4, flow5, flow6)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4, v[4] as T5, v[5] as T6) }

@JvmName("combineStatesWith")
fun <T1, T2, T3, T4, T5, T6, R> StateFlow<T1>.combineStates(
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  flow5: StateFlow<T5>,
  flow6: StateFlow<T6>,
  transform: (T1, T2, T3, T4, T5, T6) -> R,
): StateFlow<R> = combineStateList(listOf(this, flow2, flow3, flow4, flow5, flow6)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4, v[4] as T5, v[5] as T6) }

fun <T1, T2, T3, T4, T5, T6, T7, R> combineStates(
  flow1: StateFlow<T1>,
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  flow5: StateFlow<T5>,
  flow6: StateFlow<T6>,
  flow7: StateFlow<T7>,
  transform: (T1, T2, T3, T4, T5, T6, T7) -> R,
): StateFlow<R> = combineStateList(listOf(flow1, flow2, flow3, flow4, flow5, flow6, flow7)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4, v[4] as T5, v[5] as T6, v[6] as T7) }

@JvmName("combineStatesWith")
fun <T1, T2, T3, T4, T5, T6, T7, R> StateFlow<T1>.combineStates(
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  flow5: StateFlow<T5>,
  flow6: StateFlow<T6>,
  flow7: StateFlow<T7>,
  transform: (T1, T2, T3, T4, T5, T6, T7) -> R,
): StateFlow<R> = combineStateList(listOf(this, flow2, flow3, flow4, flow5, flow6, flow7)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4, v[4] as T5, v[5] as T6, v[6] as T7) }

fun <T1, T2, T3, T4, T5, T6, T7, T8, R> combineStates(
  flow1: StateFlow<T1>,
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  flow5: StateFlow<T5>,
  flow6: StateFlow<T6>,
  flow7: StateFlow<T7>,
  flow8: StateFlow<T8>,
  transform: (T1, T2, T3, T4, T5, T6, T7, T8) -> R,
): StateFlow<R> = combineStateList(listOf(flow1, flow2, flow3, flow4, flow5, flow6, flow7, flow8)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4, v[4] as T5, v[5] as T6, v[6] as T7, v[7] as T8) }

@JvmName("combineStatesWith")
fun <T1, T2, T3, T4, T5, T6, T7, T8, R> StateFlow<T1>.combineStates(
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  flow5: StateFlow<T5>,
  flow6: StateFlow<T6>,
  flow7: StateFlow<T7>,
  flow8: StateFlow<T8>,
  transform: (T1, T2, T3, T4, T5, T6, T7, T8) -> R,
): StateFlow<R> = combineStateList(listOf(this, flow2, flow3, flow4, flow5, flow6, flow7, flow8)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4, v[4] as T5, v[5] as T6, v[6] as T7, v[7] as T8) }

/**
 * Nine flows is the largest fixed arity; for more, pass a list of flows that share one type.
 */
fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, R> combineStates(
  flow1: StateFlow<T1>,
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  flow5: StateFlow<T5>,
  flow6: StateFlow<T6>,
  flow7: StateFlow<T7>,
  flow8: StateFlow<T8>,
  flow9: StateFlow<T9>,
  transform: (T1, T2, T3, T4, T5, T6, T7, T8, T9) -> R,
): StateFlow<R> = combineStateList(listOf(flow1, flow2, flow3, flow4, flow5, flow6, flow7, flow8, flow9)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4, v[4] as T5, v[5] as T6, v[6] as T7, v[7] as T8, v[8] as T9) }

/**
 * Like the other receiver forms, this one is named combineStatesWith on the JVM, so it does not
 * clash with the nine-flow function above.
 */
@JvmName("combineStatesWith")
fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, R> StateFlow<T1>.combineStates(
  flow2: StateFlow<T2>,
  flow3: StateFlow<T3>,
  flow4: StateFlow<T4>,
  flow5: StateFlow<T5>,
  flow6: StateFlow<T6>,
  flow7: StateFlow<T7>,
  flow8: StateFlow<T8>,
  flow9: StateFlow<T9>,
  transform: (T1, T2, T3, T4, T5, T6, T7, T8, T9) -> R,
): StateFlow<R> = combineStateList(listOf(this, flow2, flow3, flow4, flow5, flow6, flow7, flow8, flow9)) { v -> transform(v[0] as T1, v[1] as T2, v[2] as T3, v[3] as T4, v[4] as T5, v[5] as T6, v[6] as T7, v[7] as T8, v[8] as T9) }

/**
 * Replaces, in one atomic update, the first element matching [predicate] with [update] of it (or
 * adds [update]`(null)` when none matches); a null result removes the element. Returns the element
 * that was there before, or null.
 */
fun <T> MutableStateFlow<List<T>>.getAndUpdateInPlace(update: (T?) -> T?, predicate: (T) -> Boolean): T? {
  // Set anew in each attempt, so after the loop it holds the element seen by the attempt that was
  // stored.
  var previous: T? = null
  // update runs the lambda again when another writer changed the list in between, so predicate and
  // update may run more than once and should have no side effects.
  this.update { list ->
    val index = list.indexOfFirst(predicate)
    // Only the first match counts: with [a, b, b] and a predicate matching b, index is 1 and the
    // second b stays.
    previous = if (index >= 0) list[index] else null
    val updated = update(previous)
    when {
      // This builds a copy rather than changing the list in place, so a list other readers got
      // earlier stays as it was. For example, [a, b, c] with a match at 1 and update giving d
      // becomes [a, d, c].
      index >= 0 && updated != null -> list.toMutableList().also { it[index] = updated }
      // A null result drops the matched element: [a, b, c] becomes [a, c].
      index >= 0 -> list.filterIndexed { i, _ -> i != index }
      // No match and a non-null result appends at the end; no match and a null result returns the
      // same list, so nothing changes.
      updated != null -> list + updated
      else -> list
    }
  }
  // Null both when nothing matched and when the matched element was itself null.
  return previous
}

/** Combines the states of all [flows] into one state. */
fun <T, R> combineStates(flows: List<StateFlow<T>>, transform: (List<T>) -> R): StateFlow<R> =
  combineStateList(flows) { values -> transform(values as List<T>) }
