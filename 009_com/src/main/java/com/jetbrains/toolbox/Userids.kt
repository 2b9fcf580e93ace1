/*
 * Supplies two persistent identifiers that are kept in Java preferences and created and saved on
 * first use.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.JavaPreferences
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID

fun userIdOnMachine() = JavaPreferences.read("", "user_id_on_machine") ?: UUID.randomUUID().toString().also {
    JavaPreferences.write("", "user_id_on_machine", it)
}

/**
 * A stored value is reused only if it passes the format check; otherwise a new ID is generated and
 * written back.
 */
fun deviceId(): String =
    JavaPreferences.read("", "device_id")?.takeIf { it.deviceIdIsValid() } ?: generateDeviceId()

/**
 * The seven leading digits are the six date digits plus the one-digit OS code, followed by a
 * lowercase UUID.
 */
private fun String.deviceIdIsValid() =
    Regex("[0-9]{7}[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(this)

private fun generateDeviceId(): String {
    //ddMMyy
    val date =
        DateTimeFormatter.ofPattern("ddMMyy", Locale.US).withDecimalStyle(DecimalStyle.STANDARD).format(LocalDate.now()).takeIf { it.matches(Regex("[0-9]{6}")) }
            ?: "000000"

    val os = when (OS.type) {
        OS.Type.Windows -> 1
        OS.Type.Mac -> 2
        OS.Type.Linux -> 3
    }

    val id = date + os + UUID.randomUUID()

    JavaPreferences.write("", "device_id", id)
    return id
}
