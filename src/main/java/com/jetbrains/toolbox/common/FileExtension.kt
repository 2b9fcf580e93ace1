/*
 * Wraps an extension given without its dot; each helper adds the dot, so "txt" matches "a.txt".
 */
package com.jetbrains.toolbox.common

import kotlin.jvm.JvmInline

import okio.Path

@JvmInline
value class FileExtension(private val value: String) {

  fun matches(path: Path) = path.name.endsWith(".$value")

  fun removeFrom(name: String): String = name.removeSuffix(".$value")

  fun appendTo(name: String): String = "$name.$value"
}
