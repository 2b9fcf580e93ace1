/*
 * Checks whether an installed item and a patch can be used for patching. Each public check runs a
 * private validation and turns any Throwable it throws into false, so callers get a plain yes or
 * no. Validation problems go to ErrorReporter.report with a message from the decoded table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.UpdateInfo
import java.io.File

class PatchApplier2 private constructor(
) {
    
    fun isItemApplicable(item: InstalledItem): Boolean {
        try {
            resolveAppFile(item, item.file)
        } catch (t: Throwable) {
            return false
        }
        
        return true
    }
    
    fun isPatchApplicable(item: UpdateInfo): Boolean {
        try {
            verifyPatch(item)
        } catch (t: Throwable) {
            return false
        }
        
        return true
    }
    
    /**
     * Resolves the executable path from the item's platform settings under the item's directory.
     */
    private fun resolveAppFile(myBaseImage: InstalledItem, appPath: File): File {
        val executablePath = myBaseImage.settings.intellijPlatform?.javaPath
        if (executablePath == null || executablePath.isEmpty()) {
            ErrorReporter.report(strings[2])
        }
        
        val appFile = File(appPath, executablePath)
        val appFileCanon = appFile.canonicalPath
        
        // Canonical paths resolve .. and links, so a setting of ../x under /opt/app becomes /opt/x
        // and fails the prefix /opt/app/; the added separator also rejects a sibling such as
        // /opt/app2.
        if (!appFileCanon.startsWith(appPath.canonicalPath + File.separator)) {
            ErrorReporter.report(strings[5])
        }
        
        // Only a regular file passes; a directory at that path is reported.
        if (!appFile.isFile) {
            ErrorReporter.report(strings[1])
        }
        
        return appFile
    }
    /**
     * A patch passes only when its os field equals one fixed entry of the message table; otherwise
     * the report includes the patch's os.
     */
    private fun verifyPatch(patch: UpdateInfo) {
        val patchOs = patch.os
        val currentOs = strings[3]
        
        if (patchOs != currentOs) {
            ErrorReporter.report(strings[6] + patchOs)
        }
    }
    
    /**
     * Two chunk series share one array; the second starts at the index the first returned.
     */
    companion object {
        // Messages are stored encoded and decoded once when the class is loaded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(8).also { out ->
            unpack("", 24, 95, out, unpack("", 4, 60, out, 0))
        } as Array<String>

        // Splits the encoded data into length-prefixed chunks and decodes each one
        private fun unpack(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                out[count++] = decode(key, data.substring(pos, pos + length))
                pos += length
                if (pos >= data.length) return count
                length = data[pos].code
            }
        }

        private fun decode(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x27).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 74
                    1 -> 115
                    2 -> 94
                    3 -> 53
                    4 -> 2
                    5 -> 53
                    else -> 39
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
