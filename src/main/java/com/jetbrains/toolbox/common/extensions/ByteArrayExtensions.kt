/*
 * Formats bytes as two-digit hex joined by the separator, so bytes 1 and -1 give "01ff". A null
 * array gives "".
 */
package com.jetbrains.toolbox.common.extensions

fun ByteArray?.toHex(separator: String = "", uppercase: Boolean = false): String {
  val pattern = "%0${if (uppercase) "2X" else "2x"}"
  return this?.joinToString(separator) { pattern.format(it) } ?: ""
}
