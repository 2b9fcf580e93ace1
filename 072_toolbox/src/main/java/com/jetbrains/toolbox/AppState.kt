/*
 * Gathers process-wide platform facts into one singleton: which OS JNA reports, the current pid,
 * three environment values, a system property, the glibc version on Linux, and the data directory
 * and charset. Every lookup key and label comes from a private table built when the object
 * initializes, by passing length-prefixed chunks through toXorChars and decryptString. Object
 * properties initialize in declaration order, so that table must stay above every property that
 * indexes it. Plain fields are fixed once, while systemVersion, versionInfo, libcVersion, dataDir
 * and charset are recomputed on each read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.sun.jna.Platform
import java.io.File
import java.nio.charset.Charset
import org.tinylog.a.W9

object AppState {

    // Decodes the string table: two length-prefixed blobs, each with its own key.
    private val decodedStrings: Array<String> = run {
        val res = Array(18) { "" }
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 5
        var pos = -1
        var key = 16
        var secondPart = false
        // The first chunk's length is preset, and each later chunk's length is the code of the
        // character just before it. For example, a chunk of 5 covers indices 0–4, index 5 gives
        // the next length, and that chunk starts at index 6. The loop switches to the second blob
        // and key once, then stops.
        while (true) {
            pos++
            res[count++] = decryptString(key, toXorChars(encoded.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
                chunkLength = encoded[pos].code
                continue
            }
            if (secondPart) {
                break
            }
            encoded = ""
            length = encoded.length
            chunkLength = 3
            pos = -1
            key = 93
            secondPart = true
        }
        res
    }

    /**
     * The init block below reassigns this, so after initialization label holds entry 16, not entry
     * 5.
     */
    var label: String = decodedStrings[5]
        private set

    /**
     * An unrecognised OS throws here, so AppState's initialization fails and any access to the
     * object fails.
     */
    val dataDirName: String = when {
        Platform.isLinux() -> decodedStrings[8]
        Platform.isMac() -> decodedStrings[0]
        Platform.isWindows() -> decodedStrings[2]
        else -> error(decodedStrings[4])
    }

    /**
     * Unlike dataDirName, an unrecognised OS falls back to an entry instead of throwing.
     */
    val binaryName: String = when {
        Platform.isLinux() -> decodedStrings[1]
        Platform.isMac() -> decodedStrings[10]
        Platform.isWindows() -> decodedStrings[6]
        else -> decodedStrings[3]
    }

    val processId: Long = ProcessHandle.current().pid()

    init {
        label = decodedStrings[16]
    }

    val isMac: Boolean = Platform.isMac()

    val isLinux: Boolean = Platform.isLinux()

    val isWindows: Boolean = Platform.isWindows()

    /**
     * An unset variable becomes an empty string, so readers never see null.
     */
    val userEnvValue: String = System.getenv(decodedStrings[17]) ?: ""

    private val secondaryEnvValue: String = System.getenv(decodedStrings[13]) ?: ""

    private val tertiaryEnvValue: String = System.getenv(decodedStrings[7]) ?: ""

    /**
     * The containment test is case-sensitive because ignoreCase is false.
     */
    val isSandboxed: Boolean = tertiaryEnvValue.contains(decodedStrings[9], false)

    val systemVersion
        get() = System.getProperty(decodedStrings[15])

    val versionInfo: Version2
        get() {
            return Version2(systemVersion)
        }

    val libcVersion: String
        get() {
            // Any Throwable from the native call is logged and turned into an empty string,
            // including a linkage failure.
            return if (isLinux) {
                try {
                    LibC.INSTANCE.gnu_get_libc_version()
                } catch (e: Throwable) {
                    W9.i.d(e, decodedStrings[12])
                    ""
                }
            } else {
                ""
            }
        }

    val dataDir: File get() = if (isWindows) File(CharsetNative.getCurrentProcessPath()) else RuntimeDirs.getRuntimeDir()

    val charset: Charset get() = if (isWindows) CharsetNative.getCharset() else Charset.defaultCharset()
}

/**
 * Only a one-character chunk is altered, XORed with 124; longer chunks pass through unchanged.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 124).toChar()
    }
    return chars
}

/**
 * Each char is XORed with key xor a mask that cycles every 7 positions and the result is interned.
 * For example, key 16 at position 0 gives 16 xor 54 = 38, and position 7 reuses 54.
 */
private fun decryptString(key: Int, chars: CharArray): String {
    val len = chars.size
    for (pos in 0 until len) {
        val c = chars[pos]
        val shift = when (pos % 7) {
            0 -> 54
            1 -> 114
            2 -> 29
            3 -> 48
            4 -> 118
            5 -> 49
            else -> 124
        }
        chars[pos] = (c.code xor (key xor shift)).toChar()
    }
    return String(chars).intern()
}
