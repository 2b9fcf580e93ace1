/*
 * Supplies two identifiers that persist through LocalStorage: a per-machine user id that is a
 * random UUID, and a device id made of a date prefix, an OS digit and a UUID. Each function
 * returns a stored value when one is found; otherwise it generates a new value and writes it.
 */
package com.jetbrains.toolbox

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID

private val strings: Array<String> = arrayOf(",b:zr0#\u001fN", " &S\u0004v1T\u001aDL\u0003", ",",
 "\u0002!\u0002\u0010\u0019", "9\u0003A\u0000\u000eHS\u000c\u0002\u0000\u001b$[", "\u0002L\u001cFA", "9\u0003A\u0000\u000eHS\u001d\u001c\u0010",
 "", "#[\u0002", "f?4\u000e<:&z4\r;8\u000eyé…5ìŒ‰ìŸé °ë˜ê¹¸ì²ˆê±¸ë£°ê¶³å®˜ä±´ï”ëš±")

/**
 * When the read returns null, a fresh random UUID is created and written before it is returned.
 */
fun userIdOnMachine(): String =
  LocalStorage.read("", strings[6]) ?:
  UUID.randomUUID().toString().also { LocalStorage.write("", strings[0], it) }

fun deviceId(): String {
  // A stored id that fails the regex is treated as missing and is replaced by a newly generated
  // one.
  return LocalStorage.read("", strings[2])?.let { newDeviceId ->
    // read and validate the deviceId
    if (deviceIdIsValid(newDeviceId)) newDeviceId else null
  } ?: generateDeviceId()
}

// regexp for validating a stored device Id
private val idValidator = Regex(strings[3])

private fun deviceIdIsValid(deviceId: String): Boolean {
  return deviceId.matches(idValidator)
}

// the deviceId consists of the creation date, an OS code and a random UUID
private fun generateDeviceId(): String {
  val idPrefixRegex = Regex(strings[1])
  // Uses the US locale and standard digits so that the prefix does not vary with the system
  // locale; a result that does not match the prefix regex falls back to a fixed prefix.
  val datePrefix: String = DateTimeFormatter
      .ofPattern(strings[9], Locale.US)
      .withDecimalStyle(DecimalStyle.STANDARD)
      .format(LocalDate.now())
      .takeIf { it.matches(idPrefixRegex) } ?: strings[5]

  // The OS digit is 1 on Windows, 2 on Mac, 3 on Linux and 0 otherwise, so on a Mac the id is the
  // prefix, then "2", then the UUID.
  val newDeviceId = datePrefix + when {
    OS.isWindows() -> 1
    OS.isMac() -> 2
    OS.isLinux() -> 3
    else -> 0
  } + UUID.randomUUID()

  LocalStorage.write("", strings[4], newDeviceId)
  return newDeviceId
}
