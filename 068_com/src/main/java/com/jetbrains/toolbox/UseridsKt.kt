/*
 * Supplies two persistent identifiers, a per-machine user id and a device id, both read from
 * LocalSettingsStore and created when missing. A device id is the formatted current date (or a
 * fallback), an OS digit and a random UUID, and it is saved once built. Setting keys and patterns
 * come from a string table built when the file class loads.
 */
@file:JvmName("UseridsKt")

package com.jetbrains.toolbox

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID

// Encoded string table, decoded once when the file class is loaded
private val strings: Array<String> = decodeStrings()

fun userIdOnMachine(): String {
  // When nothing is stored, a fresh random UUID is returned and also written to the store.
  return LocalSettingsStore.get("", strings[2]) ?: UUID.randomUUID().toString().also {
    LocalSettingsStore.set("", strings[8], it)
  }
}

fun deviceId(): String {
  val fileDeviceId = LocalSettingsStore.get("", strings[9])

  // A stored id that fails the pattern check is replaced by a newly generated one.
  return if (fileDeviceId != null && deviceIdIsValid(fileDeviceId)) {
    fileDeviceId
  } else {
    generateDeviceId()
  }
}

private fun deviceIdIsValid(deviceId: String): Boolean {
  return deviceId.matches(Regex(strings[7]))
}

private fun generateDeviceId(): String {
  val date = LocalDate.now()
  val dateTimeFormatter = DateTimeFormatter.ofPattern(strings[0], Locale.US)
          .withDecimalStyle(DecimalStyle.STANDARD)
  val shortDate = dateTimeFormatter.format(date)

  // If the formatted date does not match the table pattern, a fixed table entry is used instead.
  val shortDateOrUnknown = shortDate.takeIf { it.matches(Regex(strings[3])) } ?: strings[6]

  // The checks run in order, so the first true one wins.
  val os = when {
    OS.isWindows -> 1
    OS.isMac -> 2
    OS.isLinux -> 3
    else -> 0
  }

  val deviceId = "$shortDateOrUnknown$os${UUID.randomUUID()}"

  LocalSettingsStore.set("", strings[1], deviceId)

  return deviceId
}

private fun decodeStrings(): Array<String> {
  val result = arrayOfNulls<String>(10)
  var index = 0
  var data = ""
  var length = data.length
  var chunkLength = 6
  var offset = -1
  var key = 13
  var lastPass = false
  // Each chunk is read one character after the offset. The character after a chunk gives the next
  // chunk's length. When the data runs out, the loop switches once to a second block with a new
  // key, then stops.
  while (true) {
    offset++
    result[index++] = decode(key, toChars(data.substring(offset, offset + chunkLength)))
    offset += chunkLength
    if (offset < length) {
      chunkLength = data[offset].code
    } else if (lastPass) {
      break
    } else {
      data = ""
      length = data.length
      chunkLength = 18
      offset = -1
      key = 99
      lastPass = true
    }
  }
  @Suppress("UNCHECKED_CAST")
  return result as Array<String>
}

private fun toChars(s: String): CharArray {
  val chars = s.toCharArray()
  // A one-character chunk gets an extra XOR with 4 before decoding.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 4).toChar()
  }
  return chars
}

private fun decode(key: Int, chars: CharArray): String {
  for (i in chars.indices) {
    val mask = when (i % 7) {
      0 -> 40
      1 -> 86
      2 -> 111
      3 -> 20
      4 -> 25
      5 -> 15
      else -> 4
    }
    // The XOR value is the key combined with a mask that cycles by position through seven values.
    chars[i] = (chars[i].code xor (key xor mask)).toChar()
  }
  return String(chars).intern()
}
