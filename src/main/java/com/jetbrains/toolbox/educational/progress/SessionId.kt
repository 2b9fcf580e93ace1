package com.jetbrains.toolbox.educational.progress

/**
 * The key under which a course page's progress connection is registered; [NULL] stands for "no
 * session given" and is never registered.
 */
@JvmInline
value class SessionId(val value: String) {
  companion object {
    val NULL = SessionId("")

    /** A missing or blank id gives [NULL]. */
    fun from(value: String?): SessionId =
      if (value.isNullOrBlank()) NULL else SessionId(value)
  }
}
