package com.jetbrains.toolbox.common.formatting

private val suffixesWithSpace = listOf(" bytes", " KB", " MB", " GB")
private val suffixesWithoutSpace = listOf("", "k", "m", "g")

/**
 * Returns size in human-readable format.
 *
 * [bytes] is file size in bytes.
 * [precision] is how many digits after comma will be shown.
 */
fun humanFileSize(bytes: Long, precision: Int = 0): String {
  return humanMemorySize(bytes.toDouble(), precision)
}

/**
 * Returns memory volume in human-readable format.
 *
 * [volume] memory volume.
 * [precision] how many digits after comma will be shown.
 * [withSpace] whether to include a space between the volume and unit.
 */
fun humanMemorySize(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
  var size = volume
  for (unit in if (withSpace) suffixesWithSpace else suffixesWithoutSpace) {
    // Stops at the first unit below 1024, e.g. 1536.0 with precision 1 gives "1.5 KB".
    if (size < 1024) return "%.${precision}f$unit".format(size)
    size /= 1024
  }

  // Anything of 1024 GB or more stays in TB, however large.
  return "%.${precision}f".format(size) + if (withSpace) " TB" else "t"
}

@JvmName("longHumanFileSize")
fun Long.humanFileSize(decimalPlaces: Int = 0): String = humanFileSize(this, decimalPlaces)
