/*
 * Gathers facts about the running platform and process: OS flags and OS-specific strings, the
 * process id, a version built from a system property, the glibc version on Linux, environment
 * settings, the toolbox directory and the charset to use. Every text constant comes from a table
 * that decodeStrings builds while the object initializes. The data directory and the write-access
 * check are computed only on first request and then cached.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.model.Version
import com.sun.jna.Platform
import java.io.File
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

object Charsets {

    /**
     * Must stay the first property, because Kotlin runs object initializers in textual order and
     * the properties below index this array.
     */
    private val strings = decodeStrings()

    /**
     * Linux is checked first, then macOS, then Windows; on any other OS, error throws during
     * initialization, so the first access to Charsets fails.
     */
    val platformTag: String = when {
        Platform.isLinux() -> strings[11]
        Platform.isMac() -> strings[9]
        Platform.isWindows() -> strings[12]
        else -> error(strings[15])
    }

    /**
     * Unlike platformTag, an unknown OS falls back to a table entry instead of failing.
     */
    val platformSuffix: String = when {
        Platform.isLinux() -> strings[6]
        Platform.isMac() -> strings[4]
        Platform.isWindows() -> strings[10]
        else -> strings[1]
    }

    val processId: Long = ProcessHandle.current().pid()

    /**
     * Kotlin's lazy is synchronized by default, so the directory is resolved once, on the first
     * getLazyDataDir call.
     */
    private val lazyDataDir = lazy { DefaultDirs.dataDir() }

    fun getLazyDataDir(): String {
        return lazyDataDir.value
    }
    val isMacOs = Platform.isMac()

    fun getLazyFlag() : Boolean {
        return lazyFlag.value
    }

    /**
     * WriteAccessCheck runs only on the first getLazyFlag call, and its result is reused after
     * that.
     */
    private val lazyFlag = lazy { WriteAccessCheck().runOrCallLib() }
    val isLinuxOs = Platform.isLinux()
    val isWindowsOs = Platform.isWindows()
    private val isArm64 = Platform.isARM() && Platform.is64Bit()

    /**
     * System.getProperty returns null when the property is unset, and that null is passed on to
     * Version.
     */
    fun getSystemProperty() = System.getProperty(strings[2])

    fun getPropertyPath() : Version {
        return Version(getSystemProperty())
    }

    /**
     * Catching Throwable also covers errors from loading the native library; such failures are
     * logged and return an empty string, as on non-Linux systems.
     */
    fun getLibcVersion(): String {
        return if (isLinuxOs) {
            try {
                LibC.INSTANCE.gnu_get_libc_version()
            } catch (e: Throwable) {
                Logger.error(e, strings[5])
                ""
            }
        } else {
            ""
        }
    }

    /**
     * Read once during initialization; an unset variable becomes an empty string.
     */
    val envSetting = System.getenv(strings[14]) ?: ""

     fun getToolboxDir(): File =
         if (isWindowsOs) {
             File(PathProviders.getCurrentProcessPath())
         } else {
             DefaultDirs.instance.getBinariesDir()
         }

    private val secondaryEnvSetting = System.getenv(strings[3]) ?: ""

    fun getCharset(): Charset =
         if (isWindowsOs) {
             PathProviders.getCharset()
         } else {
             Charset.defaultCharset()
         }

    private val markerEnvSetting = System.getenv(strings[13]) ?: ""
    
    /**
     * A substring test, evaluated once during initialization.
     */
    val hasEnvMarker = markerEnvSetting.contains(strings[0])


// XOR string deobfuscation
    private fun decodeStrings(): Array<String> {
        // Entries from the second segment are appended after those of the first, so their indices
        // continue on from it.
        val r = ArrayList<String>(16)
        decodeSegment("", 7, 45, r)
        decodeSegment("", 19, 54, r)
        return r.toTypedArray()
    }

    // Each entry is preceded by its length as a char; the first length is given separately
    private fun decodeSegment(encoded: String, firstLength: Int, seed: Int, out: MutableList<String>) {
        // Walks length-prefixed entries: the first entry covers chars 0 to firstLength-1, and the
        // char right after it gives the next entry's length.
        var length = firstLength
        var start = 0
        while (true) {
            val data = encoded.substring(start, start + length).toCharArray()
            // A one-char entry gets an extra XOR before the keyed pass.
            if (data.size < 2) data[0] = (data[0].code xor 50).toChar()
            val key = arrayOf(29, 114, 77, 93, 49, 80, 50)

            for (j in data.indices) {
                // The key repeats every 7 chars, and each key value is combined with the segment
                // seed.
                val u = key[j % 7] xor seed
                data[j] = (data[j].code xor u).toChar()
            }
            out.add(String(data).intern())

            start += length
            // Stops once an entry ends at the end of the input; otherwise the length char is read
            // and then skipped.
            if (start >= encoded.length) break
            length = encoded[start].code
            start++
        }
    }
}
