/*
 * Holds an extension without its dot and checks, strips or appends the dot-prefixed suffix on
 * names.
 */
package com.jetbrains.toolbox.common

import okio.Path

@JvmInline
value class FileExtension (
  private val value: String
) {
  fun matches(path: Path) = path.name.endsWith(".$value")

  fun removeFrom(name: String): String = name.removeSuffix(".$value")

  fun appendTo(name: String): String = "$name.$value"
}
