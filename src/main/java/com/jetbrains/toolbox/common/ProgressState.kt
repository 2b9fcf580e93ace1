/*
 * Immutable snapshot of one progress task's title, type, step total, error and flags; every change
 * copies it into a new value.
 */
package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * Waits on a progress end once isCanceled or isFinished turns true; countsBytes means totalSteps
 * counts bytes.
 */
data class ProgressState(
  val title: LocalizableString,
  val type: Progress.ProgressType = Progress.ProgressType.NORMAL,
  val totalSteps: Long,
  val isCancelable: Boolean = true,
  val isCanceled: Boolean = false,
  val error: LocalizableString? = null,
  val isFinished: Boolean = false,
  val countsBytes: Boolean = false,
)
