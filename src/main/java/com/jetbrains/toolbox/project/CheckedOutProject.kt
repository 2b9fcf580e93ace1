package com.jetbrains.toolbox.project

import kotlinx.datetime.Instant

/**
 * A project that also exposes the instant it was last modified.
 */
sealed interface CheckedOutProject : Project {
  val lastModified: Instant

  /** The project's files are gone from where it was found. */
  val deleted: Boolean

  fun setDeleted(value: Boolean): CheckedOutProject
}
