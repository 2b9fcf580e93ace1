package com.jetbrains.toolbox.platform.resource

/** Reads resources bundled with the application by their path. */
interface ResourceReader {
  /** The resource's content, or null when there is none at [path]. */
  fun get(path: String): ByteArray?
}
