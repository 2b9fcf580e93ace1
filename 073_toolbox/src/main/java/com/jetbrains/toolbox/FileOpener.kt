package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.UpdateStateTracker
import java.io.File
import org.tinylog.b.VX

/**
 * Opens the backup file of an entry through the OS integration manager.
 */
class FileOpener private constructor() {

    companion object {

        /*
         * Opens the backup file that belongs to the entry's current item.
         * If the file does not exist, this is logged and nothing is opened.
         */
        fun integrate(entry: UpdateStateTracker, osIntegrationManager: ToolboxInstaller2) {

            val currentItem = entry.currentItem as FileLocation

            val backupFile = VmOptionsFiles.getBackupFile( currentItem )

            if ( ! backupFile.exists() ) {
                VX.j.d( strings[3] + backupFile )
                return
            }

            val file  = backupFile.absolutePath

            osIntegrationManager.openUrl( file )
        }

        // path fixes for Windows OS
        fun normalizePath(path: File): String {
            if (OperatingSystem.isWindows) {
                return path.canonicalPath.replace("", strings[7])
            }
            return path.canonicalPath
        }

        // String table, stored encoded and decoded when the class is initialized.
        private val strings: Array<String> = run {
            val decoded = ArrayList<String>()
            decodeSegment("", 18, 96, decoded)
            decodeSegment("", 20, 75, decoded)
            decoded.toTypedArray()
        }

        // Each entry is followed by a char holding the length of the next entry.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var position = 0
            var length = firstLength
            while (true) {
                into += decode(key, data.substring(position, position + length))
                position += length
                if (position >= data.length) break
                length = data[position].code
                position++
            }
        }

        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x13).toChar()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 100
                    1 -> 62
                    2 -> 106
                    3 -> 53
                    4 -> 100
                    5 -> 91
                    else -> 19
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
