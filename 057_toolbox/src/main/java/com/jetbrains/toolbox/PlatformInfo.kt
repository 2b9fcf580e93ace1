/*
 * Holds platform facts that are computed once when the object is initialized: OS flags, per-OS
 * folder and binary names, the process id, the ARM64 flag and three environment values. The init
 * block decodes the string table first, so it is already set when the later assignments and the
 * getters such as systemPropertyValue index into it. The architecture string and the lazy flag are
 * computed only on first access. The libc version, the data directory and the charset are computed
 * on every call from the OS flags.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.model.Version2
import com.sun.jna.Platform
import java.io.File
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

object PlatformInfo {

    private lateinit var strings: Array<String>
    val platformFolder: String
    val binaryName: String
    val processId: Long
    val lazyBundledPath: String by lazy {
        ArchitectureNameProvider.getArchitecture()
    }
    private val arm64: Boolean
    val isMac: Boolean
    val isLinux: Boolean
    val isWindows: Boolean
    val isLazyFlagSet: Boolean by lazy {
        MacOsCheck.isMacOs()
    }

    /**
     * Read on every access and not cached; propertyDir builds a new Version2 from it each time.
     */
    val systemPropertyValue get() = System.getProperty(strings[13])

    val envValue: String
    private val altEnvValue: String
    private val pathEnvValue: String

    val hasEnvFlag: Boolean

    val propertyDir: Version2 get() = Version2(systemPropertyValue)

    val libcVersion: String
        get() = if (isLinux) {
            try {
                LibC.INSTANCE.gnu_get_libc_version()
            } catch (e: Throwable) {
                Logger.error(e, strings[1])
                ""
            }
        } else {
            ""
        }

    fun getDataDir(): File =
        if (isWindows) File(BinaryFiles.currentProcessPath) else AppPaths.getRuntimeDir()

    fun getCharset(): Charset =
        if (isWindows) BinaryFiles.getCharset() else Charset.defaultCharset()

    init {
        // The string table is stored encoded in two segments, each with its own key.
        val table = mutableListOf<String>()
        decodeSegment("", 7, 43, table)
        decodeSegment("", 5, 84, table)
        strings = table.toTypedArray()
        // On an OS outside the three checked, init throws here, so the first access to
        // PlatformInfo fails.
        platformFolder = when {
            Platform.isLinux() -> strings[3]
            Platform.isMac() -> strings[9]
            Platform.isWindows() -> strings[0]
            else -> {
                throw IllegalStateException(strings[11])
            }
        }
        binaryName = when {
            Platform.isLinux() -> strings[5]
            Platform.isMac() -> strings[14]
            Platform.isWindows() -> strings[2]
            else -> strings[15]
        }
        processId = ProcessHandle.current().pid()
        isMac = Platform.isMac()
        isLinux = Platform.isLinux()
        isWindows = Platform.isWindows()
        // True only for a 64-bit ARM platform.
        arm64 = Platform.isARM() && Platform.is64Bit()
        // An unset variable becomes an empty string, so these fields are never null.
        envValue = System.getenv(strings[8]) ?: ""
        altEnvValue = System.getenv(strings[12]) ?: ""
        pathEnvValue = System.getenv(strings[7]) ?: ""
        // A plain substring check on pathEnvValue, computed once at init.
        hasEnvFlag = pathEnvValue.contains(strings[6])
    }

    // The first chunk has the given length; every later chunk is preceded by a char holding its length.
    private fun decodeSegment(encoded: String, firstLength: Int, key: Int, out: MutableList<String>) {
        var length = firstLength
        var pos = 0
        while (true) {
            out.add(decodeChunk(key, prepareChunk(encoded.substring(pos, pos + length))))
            pos += length
            if (pos >= encoded.length) return
            length = encoded[pos].code
            pos++
        }
    }

    private fun prepareChunk(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Matches the installer's prepareChunk but uses 0x44 as the extra XOR for one-character
        // chunks.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x44).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Example with key 43: index 0 XORs with 43 xor 53 = 30, and index 7 wraps around to
            // the same salt.
            val salt = when (index % 7) {
                0 -> 53
                1 -> 30
                2 -> 71
                3 -> 29
                4 -> 86
                5 -> 36
                else -> 68
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
