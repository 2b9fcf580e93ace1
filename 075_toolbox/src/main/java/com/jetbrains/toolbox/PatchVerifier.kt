/*
 * Reports whether local items and patches are valid by running a check inside runCatching. Any
 * throw counts as invalid. Local items are checked by resolving a relative path from their parsed
 * source against the launch file. Patches are checked by comparing one payload string with an
 * entry of the string table.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

class PatchVerifier {
    companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(11)
            val index = unpack(decoded, 0, "", 4, 57)
            unpack(decoded, index, "", 27, 67)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Decodes the entries of the packed text; every entry after the first is preceded by its length
        private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var offset = -1
            while (true) {
                offset++
                target[index++] = decode(key, packed.substring(offset, offset + length))
                offset += length
                if (offset >= packed.length) {
                    return index
                }
                length = packed[offset].code
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 22
                    1 -> 63
                    2 -> 55
                    3 -> 107
                    4 -> 100
                    5 -> 55
                    else -> 31
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun isLocalItemValid(item: AppItem): Boolean {
        // Valid only if resolveLocalFile completes without throwing, including IOExceptions from
        // getCanonicalPath.
        return runCatching { resolveLocalFile(item, item.getLaunchFile()) }
                .isSuccess
    }

    fun isPatchValid(patch: LicenseDetails): Boolean {
        return runCatching { checkPatchType(patch) }
                .isSuccess
    }

    private fun resolveLocalFile(item: AppItem, launchFile: File): File {
        val id: fR = ItemId.parseJson(item.getSource())
        val objectToMap = JsonUtils.getObject(id.a(strings[8]))
        val paths = JsonUtils.getString(objectToMap.a(strings[4]))
        // The File is built before the empty check. An empty path would resolve to launchFile
        // itself, and the containment test below would not accept that.
        val resolvedFile = File(launchFile, paths)
        if (paths.isEmpty()) {
            ErrorReporter.combineErrors(strings[6])
        }
        val testValue = resolvedFile.getCanonicalPath()
        val launchPath = launchFile.getCanonicalPath()
        // Adding the separator makes the resolved path lie strictly below launchFile, so a sibling
        // such as "/app2" does not pass for "/app".
        if (!testValue.startsWith(launchPath + File.separator)) {
            ErrorReporter.combineErrors(strings[3])
        }
        if (!resolvedFile.isFile()) {
            ErrorReporter.combineErrors(strings[9])
        }
        return resolvedFile
    }

    private fun checkPatchType(patch: LicenseDetails) {
        val payload = patch.getPayload()
        val s = JsonUtils.getString(payload.a(strings[10]))
        // On a mismatch, the string actually read is added to the reported message.
        if (s != strings[2]) {
            ErrorReporter.combineErrors(strings[5] + s)
        }
    }

}
