/*
 * Scans the child directories of a fixed subdirectory and turns the JSON file in each into an
 * InstalledToolInfo, logging each step. The scan path is built from two table entries. For each
 * child, the file named by another entry is read and parsed, and six values go into a record.
 * Whether getDescriptors returns null decides how far the scan goes. With null, every child is
 * tried and those without the file are skipped; otherwise the first child is processed even when
 * its file is absent, and the loop stops after it.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.ol
import com.sun.jna.platform.win32.om
import java.io.File
import org.tinylog.kotlin.Logger

fun getEntries() = scanEntries()

@Suppress("NestedBlockDepth")
private fun scanEntries(): List<InstalledToolInfo> {
    val roamingAppDataDir = File(om.a(ol.F))
    val toolboxDir = resolveFile(roamingAppDataDir, strings[15])
    val callMarkers = getDescriptors()
    val scanDir = resolveFile(toolboxDir, strings[13])
    Logger.info("${strings[4]}$scanDir")
    val result = mutableListOf<InstalledToolInfo>()
    // listFiles returns null when the path is not a readable directory, which ends the scan with
    // an empty list; the order of the children is not guaranteed.
    val dirs = scanDir.listFiles()
    if (dirs == null) {
        Logger.info("${strings[1]}$scanDir")
        return emptyList()
    }
    for (nextDir in dirs) {
        val toolbox = resolveFile(nextDir, strings[10])
        if (!toolbox.exists()) {
            Logger.info("${strings[8]}$toolbox")
            if (callMarkers == null) continue
        }
        try {
            val bytes = toolbox.readBytes()
            val props = parseJson(bytes, toolbox.path)
            val displayName = props[strings[9]].intOrDefault()
            val installLocation = props[strings[7]].intOrDefault()
            val nonSafeCastProps = props[strings[3]].toJsonObject()
            val appShortcutName = nonSafeCastProps[strings[12]].stringOrDefault()
            val displayVersion = nonSafeCastProps[strings[2]].stringOrDefault()
            val productCode = nonSafeCastProps[strings[0]].intOrDefault()

            val record = InstalledToolInfo(
                nextDir, displayName, installLocation, appShortcutName, displayVersion, productCode
            )
            Logger.info("${strings[6]}$record")
            result.add(record)
        } catch (t: Throwable) {
            Logger.c(t, "${strings[11]}$nextDir")
        }
        if (callMarkers != null) break
    }
    return result
}

// Packed string table: two segments with their own key; every entry after the first is prefixed by its length
private val strings: Array<String> = unpackStrings(16, Triple("", 4, 6), Triple("", 17, 11))

private fun unpackStrings(count: Int, vararg segments: Triple<String, Int, Int>): Array<String> {
    val table = arrayOfNulls<String>(count)
    var next = 0
    for ((packed, firstLength, key) in segments) {
        var length = firstLength
        var pos = -1
        while (true) {
            pos++
            table[next++] = unscramble(key, maskShort(packed.substring(pos, pos + length)))
            pos += length
            if (pos >= packed.length) break
            length = packed[pos].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun maskShort(text: String): CharArray {
    val chars = text.toCharArray()
    // Only one-character entries get the extra xor with 0x18; longer ones go straight to
    // unscramble.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x18).toChar()
    }
    return chars
}

private fun unscramble(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val salt = when (i % 7) {
            0 -> 98
            1 -> 82
            2 -> 88
            3 -> 55
            4 -> 75
            5 -> 71
            else -> 24
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
