/*
 * Formats a size by dividing it by 1024 until it is under 1024, then adding that step's unit
 * suffix, with or without a space.
 */
package com.jetbrains.toolbox.common.formatting

private val suffixesWithSpace = listOf(" bytes", " KB", " MB", " GB")
private val suffixesWithoutSpace = listOf("", "k", "m", "g")

fun humanFileSize(bytes: Long, precision: Int = 0): String =
  humanMemorySize(bytes.toDouble(), precision, true)

fun humanMemorySize(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
  var size = volume
  for (unit in (if (withSpace) suffixesWithSpace else suffixesWithoutSpace)) {
    // 1536 with precision 1 gives "1.5 KB"; after four divisions the loop falls through to TB.
    if (size < 1024) return "%.${precision}f$unit".format(size)
    size /= 1024.0
  }
  return "%.${precision}f".format(size) + if (withSpace) " TB" else "t"
}
