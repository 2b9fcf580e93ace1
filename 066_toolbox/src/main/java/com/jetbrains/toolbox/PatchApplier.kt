/*
 * Checks installed items and build patches and reports each outcome as a Boolean. tryInstallItem
 * resolves the item's executable from its app info inside its install directory. tryApplyPatch
 * compares the patch name with an expected entry of the string table. Both wrappers turn any
 * Throwable into false. Failures are raised through ErrorReporter.throwWithCause with messages
 * from an eight-entry table, which is unpacked from two sections when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.BuildPatch
import java.io.File

class PatchApplier private constructor() {


    /**
     * The resolved File is discarded; only whether resolution completed without throwing matters.
     */
    fun tryInstallItem(item: InstalledItem): Boolean =
        try {
            resolveTarget(item, item.installDir)
            true
        } catch (t: Throwable) {
            false
        }

    fun tryApplyPatch(item: BuildPatch): Boolean =
        try {
            verifyPatch(item)
            true
        } catch (t: Throwable) {
            false
        }

    private fun resolveTarget(myBaseImage: InstalledItem, appPath: File): File {
        val appInfo = myBaseImage.details.appInfo
        val relPath = appInfo?.executablePath
        if (relPath.isNullOrEmpty()) {
            ErrorReporter.throwWithCause(strings[0])
        }
        val exe = File(appPath, relPath)
        val canonicalExe = exe.canonicalPath
        val canonicalAppPath = appPath.canonicalPath
        // The trailing separator stops a sibling such as /opt/app2/bin from passing for /opt/app.
        // Comparing canonical forms means that .. segments and symbolic links are resolved before
        // the check.
        val expectedPrefix = canonicalAppPath + File.separator
        // Reject paths that escape the application directory
        if (!canonicalExe.startsWith(expectedPrefix)) {
            ErrorReporter.throwWithCause(strings[7])
        }
        // isFile is false for directories and for missing paths, so the target must be an existing
        // regular file.
        if (!exe.isFile) {
            ErrorReporter.throwWithCause(strings[6])
        }
        return exe
    }

    private fun verifyPatch(patch: BuildPatch) {
        val productName = patch.name
        if (productName != strings[2]) {
            ErrorReporter.throwWithCause(strings[1] + productName)
        }
    }

    companion object {
        private val strings: Array<String>


        init {
            // Decodes the obfuscated string table, stored in two parts with different keys
            val decoded: Array<String> = Array(8) { "" }
            var index: Int = 0
            var encoded: String = ""
            var length: Int = encoded.length
            var chunkLength: Char = '$'
            var key: Int = 86
            var offset: Int = -1
            var secondPart = false
            while (true) {
                offset++
                val chars: CharArray = encoded.substring(offset, offset + chunkLength.code).toCharArray()
                if (chars.size < 2) chars[0] = (chars[0].code xor 73).toChar()
                for (position in chars.indices) {
                    val current = chars[position]
                    chars[position] = (current.code xor (key xor
                            when (position % 7) {
                                0 -> 101
                                1 -> 126
                                2 -> 3
                                3 -> 42
                                4 -> 99
                                5 -> 10
                                else -> 73
                            })).toChar()
                }
                decoded[index++] = String(chars).intern()
                offset += chunkLength.code
                if (offset < length) {
                    chunkLength = encoded[offset]
                    continue
                }
                // The first section starts with run length 36 and key 86. When its runs are used
                // up, the loop restarts on a second section with first run length 27 and key 73,
                // and appends those entries after the ones already decoded.
                if (secondPart) break
                secondPart = true
                encoded = ""
                length = encoded.length
                chunkLength = '\u001b'
                key = 73
                offset = -1
            }
            strings = decoded
        }
    }
}
