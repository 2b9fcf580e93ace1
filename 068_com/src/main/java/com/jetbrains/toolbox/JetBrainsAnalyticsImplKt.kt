/*
 * Builds an operating-system label and version label for statistics, and exposes event,
 * settings-field and state constants, all taken by index from one table of strings. Kotlin
 * initializes top-level properties in declaration order, so `strings` is declared first and is
 * filled before any other property reads it. `decodeAll` walks two packed tables chunk by chunk.
 * `decodeString` turns each chunk into text with a seed and a seven-step key cycle.
 */
@file:JvmName("JetBrainsAnalyticsImplKt")

package com.jetbrains.toolbox

import java.util.Locale

private val strings = decodeAll()

/**
 * Linux is checked first, then Mac, then Windows; any other system falls back to entry 17.
 */
internal val OSforStatistics: String = if (OS.isLinux()) strings[6] else if (OS.isMac()) strings[4] else if (OS.isWindows()) strings[1] else strings[17]

internal val OSversionForStatistics: String = if (OS.isLinux()) {
    // On Linux the label joins the OS name with the lowercased release name and version, and trim
    // drops the trailing space when the version is empty.
    val osReleaseInfo = getLinuxOsReleaseInfo()
    "$OSforStatistics/${osReleaseInfo.name.toLowerCase(Locale.ROOT)} ${osReleaseInfo.version}".trim()
} else if (OS.isMac() || OS.isWindows()) {
    // Mac and Windows append the value of a system property whose key is entry 18 of the table.
    OSforStatistics + ' ' + System.getProperty(strings[18])
} else {
    OSforStatistics
}

// strings
@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val DOWNLOADING_STARTED_EVENT: String = strings[22]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val DOWNLOADING_FINISHED_EVENT: String = strings[21]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val TOOL_ACTION_FAILED: String = strings[16]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val TOOL_ACTION_CANCELLED: String = strings[23]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val TOOL_ACTION_SUCCEEDED: String = strings[2]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val SETTINGS_AUTOUPDATE_SELF_FIELD: String = strings[13]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val SETTINGS_AUTOUPDATE_ALL_FIELD: String = strings[9]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val SETTINGS_GLOBAL_HOTKEY_FIELD: String = strings[3]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val SETTINGS_ROLLBACK_FIELD: String = strings[19]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val SETTINGS_AUTORUN_FIELD: String = strings[0]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val SETTINGS_SHELL_SCRIPTS_FIELD: String = strings[8]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val SETTINGS_CUSTOM_INSTALL_LOCATION_FIELD: String = strings[20]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val SETTINGS_TOOLS_CUSTOM_SETTINGS_DIRECTORIES_FIELD: String = strings[11]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val SETTINGS_TOOLS_CUSTOM_NAMES_FIELD: String = strings[15]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val SETTINGS_TOOLS_EAP_USERS_FIELD: String = strings[25]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val STATE_ENABLED: String = strings[14]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val STATE_DISABLED: String = strings[5]

@Suppress("MemberVisibilityCanBePrivate", "unused")
@JvmField
val FUS_ASSISTANT_URL: String = strings[24]

// Strings decryption: two packed tables of length-prefixed chunks, each decoded with its own seed
private fun decodeAll(): Array<String> {
    // Each decoded chunk fills the next of the 26 slots in order.
    val decoded = arrayOfNulls<String>(26)
    var count = 0
    var packed = ""
    var length = packed.length
    // The first chunk's length is fixed at 7; each later length is the char code stored just after
    // the previous chunk.
    var chunkLength = 7
    var position = -1
    var seed = 67
    var secondPart = false
    while (true) {
        // Incrementing first moves from -1 to 0 at the start and skips the length char on later
        // passes.
        position++
        decoded[count++] = decodeString(seed, packed.substring(position, position + chunkLength).toCharArray())
        position += chunkLength
        if (position < length) {
            chunkLength = packed[position].code
            continue
        }
        // The second table ends the loop; the first switches to seed 87 and a first chunk length
        // of 'K'.code, which is 75.
        if (secondPart) break
        packed = ""
        length = packed.length
        chunkLength = 'K'.code
        position = -1
        seed = 87
        secondPart = true
    }

    // The cast holds only because both tables together fill every one of the 26 slots.
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

private fun decodeString(seed: Int, value: CharArray): String {
    // A one-char value gets an extra XOR with 0x18 before the keyed pass.
    if (value.size < 2)
        value[0] = (value[0].code xor 0x18).toChar()

    for (i in 0..value.lastIndex) {
        // The key for index i is the seed XOR the entry for i % 7, so index 8 reuses index 1's
        // entry.
        value[i] = (value[i].code xor (seed xor when (i % 7) { 0 -> 37; 1 -> 119; 2 -> 18; 3 -> 33; 4 -> 41; 5 -> 65; else -> 24 })).toChar()
    }

    // Interning returns the pooled instance, so equal decoded strings share one object.
    return String(value).intern()
}
