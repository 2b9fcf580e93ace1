/*
 * Tracks the progress of a multi-step action through two state flows: a fraction in value and a
 * ProgressState in state. An AtomicLong step counter is moved by advance or update(step) and
 * capped at totalSteps. Every mutator except cancel and close then calls onProgress, which
 * recomputes the fraction as current divided by totalSteps. Cancel and close only set flags in the
 * state, and onCanceled suspends until one of those flags is set.
 */
package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.rawValue
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlin.uuid.Uuid
import org.tinylog.kotlin.Logger

class ActionProgress
(
  val id:Int,
title: LocalizableString,
type: Progress.ProgressType = Progress.ProgressType.NORMAL,
cancelable: Boolean = true,
totalSteps: Long = 1
) : Progress, AutoCloseable {
  internal val uniqueId by lazy {
    Uuid.random()
  }
  private val _value = MutableStateFlow(0F)
  override val value = _value.asStateFlow()

  private val _state: MutableStateFlow<ProgressState> =
    MutableStateFlow(ProgressState(title, type, totalSteps, cancelable))
  override val state: StateFlow<ProgressState> = _state.asStateFlow()

  private var myCurrent = AtomicLong(0)

  val currentStep
    get () = myCurrent.get()
  val totalSteps: Long
    get() = state.value.totalSteps

  override fun cancel(title: LocalizableString) {
    _state.update {
      it.copy(title = title, isCanceled = true)
    }
  }

  fun reset(type: Progress.ProgressType, totalSteps: Long, title: LocalizableString, cancelable: Boolean) {
    Logger.info("Progress: ${title.rawValue}")
    myCurrent.set(0)
    _state.update {
      it.copy(title = title, type = type, totalSteps = totalSteps, cancelable = cancelable)
    }
    onProgress()
  }

  fun update(title: LocalizableString, cancelable: Boolean = true) {
    Logger.info("Progress: ${title.rawValue}")
    _state.update {
      it.copy(title = title, cancelable = cancelable)
    }
    onProgress()
  }

  fun totalSteps(totalSteps: Long) {
    if (totalSteps > 0) {
      _state.update {
        it.copy(totalSteps = totalSteps)
      }
      onProgress()
    }
  }

  fun advance(steps: Long) {
    if (steps > 0) {
      val next = myCurrent.addAndGet(steps)
      // Overshoot is clamped: with 8 of 10 done, advance(5) gives 13, which is reset to 10, so the
      // value ends at 1.0.
      if (next > totalSteps)
        myCurrent.set(totalSteps)
      onProgress()
    }
  }

  fun update(step: Long) {
    val prev = myCurrent.get()
    if (step > prev) {
      // If another thread moved the counter after prev was read, the compare-and-set fails and
      // this step is dropped, but onProgress still emits.
      myCurrent.compareAndSet(prev, step)
      if (step > totalSteps)
        myCurrent.set(totalSteps)
      onProgress()
    }
  }

  fun error(error: LocalizableString) {
    _state.update {
      it.copy(error = error)
    }
    onProgress()
  }

  private fun onProgress() {
    // Nothing is emitted when totalSteps is zero or negative, which avoids dividing by zero; reset
    // can store such a value because only totalSteps(Long) rejects it.
    if (totalSteps > 0) {
      _value.tryEmit(myCurrent.get() * 1f / totalSteps)
    }
  }

  // block runs only on cancellation; if the progress is closed first, this returns without running
  // it.
  suspend fun onCanceled(block: suspend () -> Unit) {
    // Suspends until the progress is either canceled or closed
    state.takeWhile { !it.isCanceled && !it.isClosed }.collect()
    if (state.value.isCanceled)
      block()
  }

  override fun close() {
    _state.update {
      it.copy(isClosed = true)
    }
  }
}
