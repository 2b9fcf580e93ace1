package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.client.id.MachineIdGenerator
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
fun userIdOnMachine(): String {
    // Generated once and stored, so later calls and later runs return the same id.
    val existing = JavaPreferences.read("", "user_id_on_machine")
    if (existing != null) return existing
    val new = Uuid.random().toString()
    JavaPreferences.write("", "user_id_on_machine", new)
    return new
}

/**
 * Generate anonymized machine id.
 */
fun machineId(): String = MachineIdGenerator.getAnonymizedMachineId("TB", "") ?: "unknown"

@OptIn(ExperimentalUuidApi::class)
fun deviceId(): String {
    // A stored id that fails the format check is discarded, and a freshly generated one replaces
    // it.
    JavaPreferences.read("", "device_id")
        ?.takeIf(::deviceIdIsValid)
        ?.let { return it }

    return generateDeviceId()
}

/**
 * First 7 characters must be decimal digits.
 * The rest of the string must be a UUID in lowercase hex form.
 * Everything after the first 7 digits is taken from the [generateDeviceId] function.
 */
private fun deviceIdIsValid(deviceId: String): Boolean {
    val validDeviceId = Regex("[0-9]{7}[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    return deviceId.matches(validDeviceId)
}

@OptIn(ExperimentalUuidApi::class)
private fun generateDeviceId(): String {
    // Locale.US and the standard decimal style keep the day-month-year digits ASCII 0-9.
    val dateNow = DateTimeFormatter.ofPattern("ddMMyy", Locale.US)
        .withDecimalStyle(DecimalStyle.STANDARD)
        .format(LocalDate.now())
        // Sanity check: fall back if the formatted date is not six 0-9 digits.
        .takeIf { Regex("[0-9]{6}").matches(it) }
        ?: "000000"

    val os = when (Os.current) {
        Os.Windows -> "1"
        Os.Mac -> "2"
        Os.Linux -> "3"
    }

    // 6 date digits, 1 OS digit and a 36-character lowercase UUID make up the 7-digit prefix and
    // UUID form that deviceIdIsValid expects, 43 characters in all.
    return (dateNow + os + Uuid.random()).also {
        JavaPreferences.write("", "device_id", it)
    }
}
