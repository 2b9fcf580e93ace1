/*
 * Tracks one action's progress with a step counter in an AtomicLong and a ProgressState flow
 * holding title, type, total, error and cancel/close flags. Each mutator changes the counter or
 * state, then recomputes the fraction currentStep / totalSteps and publishes it on a separate
 * value flow. onCanceled and awaitFinish suspend until the state flags flip, so close must
 * eventually be called to release them.
 */
package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.common.i18n.LocalizableString

import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

class ActionProgress(
  val id: Int,
  title: LocalizableString,
  type: ProgressType = ProgressType.NORMAL,
  cancelable: Boolean = true,
  totalSteps: Long = 1
) : Closeable {

  private val _value = MutableStateFlow(0F)
  val value: StateFlow<Float> = _value.asStateFlow()

  private val _state =
    MutableStateFlow(ProgressState(title, type, totalSteps, cancelable))
  val state: StateFlow<ProgressState> = _state.asStateFlow()

  private var myCurrent = AtomicLong(0L)

  val currentStep: Long
    get() = myCurrent.get()
  val totalSteps: Long
    get() = state.value.totalSteps


  enum class ProgressType { NORMAL, INDETERMINATE, HIDDEN }

  fun cancel(title: LocalizableString) {
    _state.update { it.copy(title = title, isCanceled = true) }
  }

  fun reset(
    type: ProgressType,
    totalSteps: Long,
    title: LocalizableString,
    cancelable: Boolean = true
  ) {
    Logger.info("Progress: $title")
    myCurrent.set(0L)
    _state.update { it.copy(title = title, type = type, totalSteps = totalSteps, cancelable = cancelable) }
    onProgress()
  }

  fun update(title: LocalizableString, cancelable: Boolean = true) {
    Logger.info("Progress: $title")
    _state.update { it.copy(title = title, cancelable = cancelable) }
    onProgress()
  }

  fun totalSteps(totalSteps: Int) {
    totalSteps(totalSteps.toLong())
  }

  fun totalSteps(totalSteps: Long) {
    // Zero or negative totals are ignored, so the stored total stays positive unless the
    // constructor or reset set it otherwise.
    if (totalSteps > 0) {
      _state.update { it.copy(totalSteps = totalSteps) }
      onProgress()
    }
  }

  fun advance(steps: Long) {
    if (steps > 0) {
      val current = myCurrent.addAndGet(steps)
      // Clamps to the total, e.g. 8 of 10 advanced by 5 gives 13, stored as 10, value 1.0.
      if (current > totalSteps) myCurrent.set(totalSteps)
      onProgress()
    }
  }

  fun update(step: Long) {
    val current = myCurrent.get()
    if (step > current) {
      // Only moves forward; if another thread changed the counter after the read, compareAndSet
      // fails and this step is dropped.
      myCurrent.compareAndSet(current, step)
      if (step > totalSteps) myCurrent.set(totalSteps)
      onProgress()
    }
  }

  fun error(error: LocalizableString) {
    _state.update { it.copy(error = error) }
    onProgress()
  }

  private fun onProgress() {
    // Skipped when the total is zero or negative, avoiding a division by zero.
    if (totalSteps > 0) {
      _value.tryEmit(1F * myCurrent.get() / totalSteps)
    }
  }

  suspend fun onCanceled(block: suspend () -> Unit) {
    // Suspends until canceled or closed; if only closed, block is not run.
    state.takeWhile { !it.isCanceled && !it.isClosed }.collect()
    if (!state.value.isCanceled) return
    block()
  }

  suspend fun awaitFinish() {
    state.takeWhile { !it.isClosed }.collect()
  }

  override fun close() {
    _state.update { it.copy(isClosed = true) }
  }

}
