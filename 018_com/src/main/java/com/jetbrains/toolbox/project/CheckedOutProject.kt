package com.jetbrains.toolbox.project

import kotlinx.datetime.Instant

/**
 * A project that also exposes the instant it was last modified.
 */
sealed interface CheckedOutProject : Project {
  val lastModified: Instant
}
