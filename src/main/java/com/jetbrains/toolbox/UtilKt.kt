/*
 * Holds shared helpers: strings decoded once at load time by XOR from packed blobs, which back the
 * app name, size-unit labels, format patterns and exit messages; byte-to-hex and human-readable
 * size formatting; retrying list updates on a MutableStateFlow; and a timed shutdown routine.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

// XOR tables used to decode the embedded string blobs
private val STRING_TABLE = intArrayOf(6, 115, 46, 98, 80, 116, 114)
private val EXIT_STRING_TABLE = intArrayOf(83, 6, 46, 15, 77, 57, 12)

/**
 * Only single-character entries get an extra XOR with singleCharMask; longer entries pass through
 * unchanged.
 */
private fun unmaskChars(encoded: String, singleCharMask: Int): CharArray {
  val chars = encoded.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor singleCharMask).toChar()
  }
  return chars
}

private fun decodeString(key: Int, chars: CharArray, table: IntArray): String {
  for (i in chars.indices) {
    // Each char is XORed with key combined with table[i % 7], so the table repeats every seven
    // positions.
    chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
  }
  return String(chars).intern()
}

// Each blob holds consecutive entries; every entry after the first is preceded by its length as a char
private fun decodeBlob(
  blob: String,
  firstLength: Int,
  key: Int,
  singleCharMask: Int,
  table: IntArray,
  target: Array<String?>,
  start: Int
): Int {
  // Returns the next free slot in target, so a second blob can continue filling the same array.
  var next = start
  var length = firstLength
  // Starting at -1 lets the first entry, which has no length prefix, begin at 0 after the
  // increment.
  var index = -1
  while (true) {
    index++
    target[next++] = decodeString(key, unmaskChars(blob.substring(index, index + length), singleCharMask), table)
    index += length
    if (index >= blob.length) return next
    // For example, with firstLength 3 the entry covers 0..2, index becomes 3, the char there gives
    // the next length, and the next entry starts at 4.
    length = blob[index].code
  }
}

@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = arrayOfNulls<String>(14).also {
  // Both blobs fill one array, and the second starts where the first stopped.
  val next = decodeBlob("", 3, 89, 0x72, STRING_TABLE, it, 0)
  decodeBlob("", 3, 77, 0x72, STRING_TABLE, it, next)
} as Array<String>

@Suppress("UNCHECKED_CAST")
private val exitStrings: Array<String> = arrayOfNulls<String>(3).also {
  decodeBlob("", 'A'.code, 112, 0xc, EXIT_STRING_TABLE, it, 0)
} as Array<String>

fun ByteArray?.toHex(): String =
    this?.joinToString("") { Integer.toHexString(it.toInt() and 0xff).let { if (it.length == 2) it else "$it" } } ?: ""

@JvmField
val APP_NAME: String = strings[9]

fun humanFileSize(bytes: Long, precision: Int = 0): String {
  return humanMemorySize(bytes.toDouble(), precision)
}

fun humanMemorySize(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
  // Divides by 1024 once per unit, so 3,145,728 becomes 3072, then 3, and is printed with the
  // third unit; without spacing, all four units are empty.
  var size = volume
  for (unit in if (withSpace) {
    listOf(strings[2], strings[0], strings[8], strings[3])
  }
  else {
    listOf("", "", "", "")
  }) {
    if (size < 1024) {
      return String.format(strings[11] + precision + "", size) + unit
    }
    size /= 1024
  }
  // Values still at least 1024 after four divisions use a separate pattern and suffix.
  return String.format(strings[1] + precision + "", size) + if (withSpace) {
    strings[12]
  }
  else {
    ""
  }
}

fun <T> MutableStateFlow<List<T>>.remove(predicate: (T) -> Boolean): MutableStateFlow<List<T>> = this.apply {
  // Retries until compareAndSet succeeds, so a concurrent writer's change is not overwritten;
  // predicate may run more than once.
  while (true) {
    val originalValue = value
    val filteredValue = originalValue.filter { !predicate.invoke(it) }
    if (compareAndSet(originalValue, filteredValue)) break
  }
}

fun <T> MutableStateFlow<List<T>>.prepend(item: T): MutableStateFlow<List<T>> = this.apply {
  // This is the same retry loop as remove, and the item goes before all current entries.
  while (true) {
    val originalValue = value
    val prependedValue = listOf(item) + originalValue
    if (compareAndSet(originalValue, prependedValue)) break
  }
}

suspend fun exitGracefully(statisticsManager: StatisticsManager): Nothing = withContext(SupervisorJob() + Dispatchers.IO) {
  Logger.info(exitStrings[1])
  // The dump runs as a child on the IO dispatcher, and its errors are swallowed so the exit still
  // proceeds.
  launch {
    try {
      statisticsManager.forcedDumpJBAnalytics()
    }
    catch (e: Throwable) {
      // failures are ignored
    }
  }
  // The process exits after one second whether or not the dump has finished.
  delay(1000)

  System.exit(0)
  // This line is reached only if System.exit returns, and it lets the block have the type Nothing.
  throw RuntimeException(exitStrings[0])
}
