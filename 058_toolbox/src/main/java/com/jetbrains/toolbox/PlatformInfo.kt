/*
 * Detects the host operating system once, when the object is first used, and exposes it as flags,
 * names and environment-derived values. The init block fills the vals declared without
 * initializers, reading from the string table set up just above it. configDir, libcVersion,
 * charset, systemProperty and osVersion have getters, so they are recomputed on every access
 * rather than cached.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.sun.jna.Platform
import org.tinylog.a.W7
import java.io.File
import java.nio.charset.Charset

object PlatformInfo {
    val isMac:             Boolean get() = macOs
    val isLinux:           Boolean get() = linux
    val isWindows:         Boolean get() = windows
    val isInSnapPackage:   Boolean get() = inSnapPackage
    /**
     * On Windows the directory is built from the current process path; other systems use
     * AppPaths.libDir.
     */
    val configDir:         File    get() = if (windows) File(FileContentUtils.getCurrentProcessPath())
                                           else AppPaths.libDir
    val systemProperty                get() = System.getProperty(strings[2])
    val osVersion:         Version     get() = Version(systemProperty)

    /**
     * Only Linux queries the C library through JNA. Other systems get an empty string, and so does
     * Linux if the native call throws, in which case the failure is logged.
     */
    val libcVersion: String get() =
        if (linux) {
            try {
                LibC.INSTANCE.gnu_get_libc_version()
            } catch (t: Throwable) {
                W7.d(t, strings[8])
                ""
            }
        } else ""

    val charset: Charset get() =
        if (windows) FileContentUtils.getCharset()
        else Charset.defaultCharset()

    val platformName: String
    val executableSuffix: String

    val pid: Long
    var homeDir: String
        private set
    val desktopSession: String
    private val sessionType: String
    private val snapPath: String

    private val macOs: Boolean
    private val linux: Boolean
    private val windows:  Boolean
    private val inSnapPackage: Boolean

    // String table, decoded from the encrypted literals when the object is initialized.
    private val strings: Array<String> = decodeStrings()

    init {
        homeDir = strings[11]

        // On any system other than these three, object initialization throws, so every access to
        // PlatformInfo fails.
        platformName = when {
            Platform.isLinux() -> strings[12]
            Platform.isMac() -> strings[13]
            Platform.isWindows() -> strings[0]
            else -> throw IllegalStateException(strings[7])
        }

        // Unlike platformName, an unrecognized system falls back to a table entry here instead of
        // throwing.
        executableSuffix = when {
            Platform.isLinux() -> strings[4]
            Platform.isMac() -> strings[10]
            Platform.isWindows() -> strings[16]
            else -> strings[5]
        }

        pid = ProcessHandle.current().pid()

        homeDir = strings[17]
        macOs = Platform.isMac()
        linux = Platform.isLinux()
        windows = Platform.isWindows()
        // Unset variables become empty strings, so these vals are never null.
        desktopSession = System.getenv(strings[3]) ?: ""
        sessionType = System.getenv(strings[15]) ?: ""
        snapPath = System.getenv(strings[14]) ?: ""
        // Depends on the variable read on the previous line, so it is false whenever that variable
        // is unset.
        inSnapPackage = snapPath.contains(strings[9])
    }

    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(18)
        // Entries are length-prefixed. The second segment is appended at the count the first one
        // returns, and together they fill 18 slots.
        val count = decodeSegment("", 7, 20, table, 0)
        decodeSegment("", 7, 52, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Each entry is followed by a char holding the length of the next entry.
    private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var pos = 0
        var length = firstLength
        while (true) {
            table[count++] = decode(key, prepareChars(data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) return count
            length = data[pos].code
            pos++
        }
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        // Only single-char entries get this extra xor before the per-position decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xd).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles every 7 characters: index 8 reuses the mask of index 1. Each char is
            // xored with key xor mask.
            val mask = when (index % 7) {
                0 -> 60
                1 -> 88
                2 -> 46
                3 -> 37
                4 -> 54
                5 -> 90
                else -> 13
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
