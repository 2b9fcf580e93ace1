package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.rawValue
import java.util.concurrent.atomic.AtomicLong
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * Steps are tracked in an atomic counter and published as a 0..1 fraction in value; title, total,
 * cancel and finish flags live in one ProgressState.
 */
class ActionProgress(
  val id: Int,
  title: LocalizableString,
  type: Progress.ProgressType = Progress.ProgressType.NORMAL,
  cancelable: Boolean = true,
  totalSteps: Long = 1
) : Progress, AutoCloseable {

  private val uniqueId: Uuid by lazy { Uuid.random() }

  private val _value = MutableStateFlow(0f)
  override val value: StateFlow<Float> = _value.asStateFlow()

  private val _state = MutableStateFlow(
    ProgressState(
      title = title,
      type = type,
      totalSteps = totalSteps,
      isCancelable = cancelable
    )
  )
  override val state: StateFlow<ProgressState> = _state.asStateFlow()

  private val myCurrent = AtomicLong(0)
  val currentStep: Long get() = myCurrent.get()
  val totalSteps: Long get() = state.value.totalSteps

  override fun cancel(title: LocalizableString) {
    _state.update {
      it.copy(
        title = title,
        isCanceled = true
      )
    }
  }


  fun reset(type: Progress.ProgressType, totalSteps: Long, title: LocalizableString, cancelable: Boolean) {
    Logger.info("Progress: ${title.rawValue()}")
    // Zeroing the counter before the new total is applied makes the first emission of the new
    // phase 0. countsBytes is cleared, so byte counting must be turned on again through
    // totalSteps.
    myCurrent.set(0)

    _state.update {
      it.copy(
        title = title,
        type = type,
        totalSteps = totalSteps,
        isCancelable = cancelable,
        countsBytes = false
      )
    }

    onProgress()
  }

  fun update(title: LocalizableString, cancelable: Boolean = true) {
    Logger.info("Progress: ${title.rawValue()}")

    _state.update {
      it.copy(
        title = title,
        isCancelable = cancelable
      )
    }
    onProgress()
  }

  fun totalSteps(totalSteps: Long, countsBytes: Boolean) {
    // Non-positive totals are ignored, so the previous total stays in effect.
    if (totalSteps > 0) {
      _state.update {
        it.copy(
          totalSteps = totalSteps,
          countsBytes = countsBytes
        )
      }
      onProgress()
    }
  }

  /**
   * Advances progress by [worked] steps.
   *
   * @param worked how many steps or bytes are currently worked
   */
  fun advance(worked: Long) {
    // Zero or negative amounts are ignored, so progress never moves backwards.
    if (worked > 0) {
      val newCurrent = myCurrent.addAndGet(worked)
      // With 10 total steps, advancing 5 from 8 stores 10 and emits 1.0.
      if (newCurrent > totalSteps) {
        // keep progress from exceeding 100%
        myCurrent.set(totalSteps)
      }
      onProgress()
    }
  }

  /**
   * Updates this task's progress to the new [current] steps value.
   *
   * @param current the current steps or bytes worked.
   */
  fun update(current: Long) {
    val currentValue = myCurrent.get()
    // Only forward moves are accepted. Equal or lower values change nothing.
    if (current > currentValue) {
      myCurrent.compareAndSet(currentValue, current)
      if (current > totalSteps) {
        // keep progress from exceeding 100%
        myCurrent.set(totalSteps)
      }
      onProgress()
    }
  }

  fun error(error: LocalizableString) {
    _state.update { it.copy(error = error) }
    onProgress()
  }

  private fun onProgress() {
    if (totalSteps > 0) {
      // Emits the completed fraction, e.g. 3 of 4 steps gives 0.75. Skipped while totalSteps is
      // not positive, so there is no division by zero.
      _value.tryEmit(1f * myCurrent.get() / totalSteps)
    }
  }

  /**
   * Runs the [block] only if the progress was canceled.
   * Suspends until the progress was either canceled or [close]d.
   */
  suspend fun onCanceled(block: suspend () -> Unit) {
    // The state flow never completes on its own, so this suspends until the progress is canceled
    // or closed.
    state
      .takeWhile { !it.isCanceled && !it.isFinished }
      .collect()

    // If the progress was only closed, the block is not run.
    if (state.value.isCanceled) block()
  }

  /**
   * Marks the progress as finished.
   */
  override fun close() {
    _state.update { it.copy(isFinished = true) }
  }
}

/**
 * Suspends until the progress is either canceled or [ActionProgress.close]d.
 */
suspend fun ActionProgress.awaitFinish() {
  state
    .takeWhile { !it.isCanceled && !it.isFinished }
    .collect()
}
