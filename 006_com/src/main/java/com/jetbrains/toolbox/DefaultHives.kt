/*
 * Scans every subdirectory of a folder under a root path, reads one JSON descriptor file from
 * each, and turns selected fields into ToolDescriptor objects. A string table built once at load
 * supplies the path names, JSON keys and log prefixes. readToolDescriptors does the scanning and
 * findToolDescriptors exposes it. When debug flags are present, only the first entry is examined,
 * even if its file is missing.
 */
@file:JvmName("DefaultHives")

package com.jetbrains.toolbox

import com.sun.jna.platform.win32.oj
import com.sun.jna.platform.win32.ok
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Built once at class initialization; every STRINGS index used below must be under 16, the table's
 * fixed size.
 */
private val STRINGS: Array<String> = decodeStrings()

// Builds the encoded string table in two passes with different keys.
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(16)
    var count = 0
    var data = ""
    var length = "".length
    var chunk = 8
    var pos = -1
    var key = 117
    var secondPass = false
    while (true) {
        pos++
        result[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
            // The character right after each chunk gives the length of the next chunk in the same
            // pass.
            chunk = data[pos].code
            continue
        }
        // The second pass ends the loop; the first resets position, data and key for the second
        // table part.
        if (secondPass) {
            break
        }
        data = ""
        length = "".length
        chunk = 13
        pos = -1
        key = 67
        secondPass = true
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Single-character chunks get an extra XOR before the positional decode.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6f).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask cycles through seven values by position, each combined with the pass key.
        val mask = when (i % 7) {
            0 -> 114
            1 -> 103
            2 -> 88
            3 -> 48
            4 -> 60
            5 -> 127
            else -> 111
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private fun readToolDescriptors(): List<ToolDescriptor> {
    val hivesRoot = File(ok.a(oj.F)).resolveChild(STRINGS[3])
    val flags = DebugFlags.current()
    val hives = hivesRoot.resolveChild(STRINGS[14])
    Logger.info("${STRINGS[13]}$hives")

    val result = ArrayList<ToolDescriptor>()
    val files = hives.listFiles()
    // listFiles returns null when the path is not a readable directory, so an empty list is
    // returned.
    if (files == null) {
        Logger.info("${STRINGS[9]}$hives")
        return emptyList()
    }

    for (x in files) {
        val f = x.resolveChild(STRINGS[0])
        val exists = f.exists()
        if (!exists) {
            Logger.info("${STRINGS[4]}$f")
        }
        // With debug flags set, reading is attempted even for a missing file; any failure lands in
        // the catch below.
        if (exists || flags != null) {
            try {
                val readBytes = f.readBytes()
                val path = f.path
                val json = parseJson(readBytes, path)
                val trackerId = json.get(STRINGS[11]).intOrDefault()
                val modifier = json.get(STRINGS[8]).intOrDefault()
                val descriptor = json.get(STRINGS[5]).objectOrEmpty()
                val hiveInstallationName = descriptor.get(STRINGS[1]).stringOrNull()
                val hiveLocation = descriptor.get(STRINGS[6]).stringOrNull()
                val extra = descriptor.get(STRINGS[15]).intOrDefault()
                val toolDescriptor = ToolDescriptor(x, trackerId, modifier, hiveInstallationName, hiveLocation, extra)

                Logger.info("${STRINGS[2]}$toolDescriptor")
                result.add(toolDescriptor)
            } catch (e: Throwable) {
                Logger.c(e, "${STRINGS[10]}$x")
            }
        }
        // With debug flags set, only the first listed entry is processed.
        if (flags != null) {
            break
        }
    }
    return result
}

fun findToolDescriptors(): List<ToolDescriptor> {
    return readToolDescriptors()
}
