/*
 * Finds installed applications by listing the subdirectories of a folder two levels below the
 * directory that rA.a(rz.F) returns. For each subdirectory it reads a status file and turns its
 * fields into a VisualStudioInstall record. Each directory is handled inside its own try, so one
 * bad file is logged and skipped without ending the scan. If the folder cannot be listed, the
 * result is an empty list. Path parts, document keys and log texts come from a table decoded at
 * object initialization.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
import java.io.File
import org.tinylog.a.W8

object ToolboxInstallScanner {
    private val strings: Array<String>
    init {
        // Decodes the string table chunk by chunk from two packed segments
        val tmp = Array(16) { "" }
        var index = 0
        var data = ""
        var dataLength = data.length
        var chunkLength = '%'.code
        var key = 117
        var offset = -1
        var lastSegment = false
        while (true) {
            offset++
            tmp[index++] = decode(key, toKeyChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < dataLength) {
                chunkLength = data[offset].code
                continue
            }
            if (lastSegment) break
            data = ""
            dataLength = data.length
            chunkLength = '\b'.code
            key = 16
            offset = -1
            lastSegment = true
        }
        strings = tmp
    }


    private fun scanInstalled(): List<VisualStudioInstall> {
        val programData = rA.a(rz.F)

        val programDataDir = File(programData)
        // resolveChild is applied twice, adding two table-named path segments under the base
        // directory.
        val vsInstaller = resolveChild(resolveChild(programDataDir, strings[1]), strings[12])

        W8.i.b(strings[3] + vsInstaller)
        val installedSchema = InstalledApp.Companion.strings
        val vswhereOutput = mutableListOf<VisualStudioInstall>()
        // listFiles returns null when the path is not a readable directory. The elvis branch then
        // logs the path and returns an empty list from scanInstalled.
        vsInstaller.listFiles()?.let { files ->
            for (applicationDir in files) {
                val statusFile = resolveChild(applicationDir, strings[5])
                if (!statusFile.exists()) {
                    W8.i.b(strings[15] + statusFile)
                    if (installedSchema == null) {
                        continue
                    }
                }

                try {
                    // Errors from reading or parsing this directory's file are caught below and
                    // logged together with the directory.
                    val dom = readDocument(statusFile.readBytes(), statusFile.path)
                    val entryId = dom.a(strings[13]).u()
                    val appLayout = dom.a(strings[4]).u()
                    // Name, path and version are read from a nested object. Id and layout come
                    // from the top level of the document.
                    val state = asObject(dom.a(strings[14]))
                    val entryName = state.a(strings[8]).asString()
                    val installationPath = state.a(strings[6]).asString()
                    val appVersion = state.a(strings[2]).u()

                    val installation = VisualStudioInstall(applicationDir, entryId, appLayout, entryName, installationPath, appVersion)
                    W8.i.b(strings[9] +installation)

                    vswhereOutput.add(installation)
                } catch (ex: Throwable) {
                    W8.i.c(ex, strings[11] + applicationDir)
                }

                if (installedSchema != null) {
                    break
                }
            }
        } ?: run {
            W8.i.b(strings[0] + vsInstaller)
            return emptyList()
        }

        return vswhereOutput
    }

    fun getInstalled(): List<VisualStudioInstall> {
        return scanInstalled()
    }

    private fun toKeyChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 4).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key xor a position-based salt, and the salts cycle every seven
     * characters.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val salt = when (position % 7) {
                0 -> 105
                1 -> 92
                2 -> 90
                3 -> 92
                4 -> 67
                5 -> 88
                else -> 4
            }
            chars[position] = (chars[position].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
