/*
 * Assembles an EnvUtils launch descriptor from a file, name, version, optional icon data and
 * install path, using keys from the companion's STRINGS table. createLaunchParams builds a nested
 * fR descriptor and then a record. The record holds names, paths, data-URI encodings of the file
 * and entries that depend on the version, and goes to EnvUtils.factory.createSimple. getAuthToken
 * and getAuthHeader read back the entries stored under StringConstants.primaryText and
 * secondaryText. The companion decodes its 38-entry table with the same chunk scheme as
 * LaunchCommandFactory, but with its own keys and masks.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

/**
 * Factory for constructing launch descriptors.
 */
class LaunchEnvironment private constructor() {

    /**
     * An empty version leaves out the descriptor's version array and the path suffix. The record
     * then gets a STRINGS[22] entry instead of STRINGS[27].
     */
    fun createLaunchParams(
        file: File,
        name: String,
        version: String,
        iconData: String?,
        installPath: String
    ): EnvUtils {
        // Build the base descriptor
        val descriptor: fR = configProperty(
            STRINGS[7] to STRINGS[32],
            STRINGS[3] to STRINGS[37]
        )

        // Add version if provided
        if (version.isNotEmpty()) {
            // The version is stored as a two-element JSON array led by STRINGS[28].
            descriptor.a(STRINGS[18], jsonArrayOf(
                toJsonElement(STRINGS[28]),
                toJsonElement(version)
            ))
        }

        // Build the main record
        val record: fR = configProperty(
            STRINGS[35] to name,
            STRINGS[1] to name,
            STRINGS[5] to withPrefix(name),
            STRINGS[29] to installPath,
            STRINGS[6] to STRINGS[36],
            STRINGS[19] to descriptor,
            STRINGS[23] to FileUtils.encodeFileAsDataUri(file),
            StringConstants.secondaryText to version
        )

        val hasVersion: Boolean = version.isNotEmpty()
        // With install path P and version V, executablePath is P + STRINGS[10] + V + STRINGS[11].
        // With an empty version it is just P.
        val versionSuffix: String = if (hasVersion) STRINGS[10] + version + STRINGS[11] else ""
        val executablePath = installPath + versionSuffix
        record.a(STRINGS[4], executablePath)

        if (hasVersion) {
            // The transformed install path gets a STRINGS[17] prefix and shares versionSuffix with
            // executablePath.
            val pattern: String = installPath.a(STRINGS[31], STRINGS[16])
            record.a(STRINGS[27],
                STRINGS[17] + pattern + versionSuffix)
        } else {
            record.a(STRINGS[22], STRINGS[8] + installPath)
        }

        record.a(STRINGS[34], STRINGS[15])
        // The descriptor object already stored under STRINGS[19] is passed again here, this time
        // through c under STRINGS[24].
        record.c(STRINGS[24], descriptor)
        // The file's data URI is computed a second time, alongside the STRINGS[23] entry.
        record.a(STRINGS[20], FileUtils.encodeFileAsDataUri(file))

        if (iconData != null) {
            record.a(StringConstants.primaryText, iconData)
        }

        // The label comes from concatWithOptionalPrefix(version, iconData), so icon data, when
        // present, is prepended to the version.
        return EnvUtils.factory.createSimple(record, file.parent, concatWithOptionalPrefix(version, iconData), null)
    }

    /**
     * For records built by createLaunchParams, this is null exactly when iconData was null, since
     * only then is primaryText left unset.
     */
    fun getAuthToken(env: EnvUtils): String? {
        val attr = env.getRecord().a(StringConstants.primaryText)
        return if (attr != null) getString(attr) else null
    }

    /**
     * An empty default is passed for the case where the secondaryText entry is absent.
     */
    fun getAuthHeader(env: EnvUtils): String {
        return getStringOrDefault(env.getRecord().a(StringConstants.secondaryText), "")
    }

    // utility: check whether the name carries the prefix
    fun startsWithPrefix(name: String): Boolean {
        val prefix = StringConstants.tertiaryText
        return name.a(prefix)
    }

    // utility: add prefix to name
    fun withPrefix(name: String): String {
        val prefix = StringConstants.tertiaryText
        return prefix + name
    }

    // utility: concatenate name with optional prefix
    fun concatWithOptionalPrefix(name: String, prefix: String?): String {
        // A non-null prefix is always prepended, even to an empty name. A null prefix with an
        // empty name yields STRINGS[13]. Otherwise the name is returned as is.
        val combined: String
        if (prefix != null) {
            combined = prefix + name
        } else {
            combined = if (name.isEmpty()) STRINGS[13] else name
        }
        return combined
    }

    companion object {
        private val STRINGS: Array<String> = decryptStrings()

        // Decodes the string table from two encoded blocks of length-prefixed chunks.
        private fun decryptStrings(): Array<String> {
            // The first block, keyed 54, fills the table from slot 0. The second, keyed 117,
            // starts at the slot the first returns. The 38 slots must hold both blocks.
            val strings = Array(38) { "" }
            val next = decodeBlock("", '\u0007', 54, strings, 0)
            decodeBlock("", '\u001d', 117, strings, next)
            return strings
        }

        private fun decodeBlock(encoded: String, firstLength: Char, key: Int, out: Array<String>, start: Int): Int {
            var index = start
            var length = firstLength.code
            var pos = 0
            while (true) {
                out[index++] = decode(key, encoded.substring(pos, pos + length))
                pos += length
                if (pos >= encoded.length) {
                    return index
                }
                length = encoded[pos].code
                pos++
            }
        }

        /**
         * This follows the same scheme as LaunchCommandFactory.decode, but the one-char XOR is
         * 0x68 and the mask cycle differs. For example, position 7 gives 7 % 7 = 0, so the mask is
         * 78, and with key 54 the char is XORed with 54 xor 78 = 120.
         */
        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 78
                    1 -> 83
                    2 -> 32
                    3 -> 68
                    4 -> 118
                    5 -> 63
                    else -> 104
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
