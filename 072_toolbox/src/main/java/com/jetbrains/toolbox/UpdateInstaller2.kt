/*
 * Keeps a product installation root taken from the settings path and makes sure a fixed
 * subdirectory exists under it. Entry files are resolved under that subdirectory, and entries are
 * listed or loaded through AppDirectoryScanner. When the settings path changes, relocate posts an
 * event and hands the move to a MoveTask on the shared AsyncExecutor. moveFile tries a direct move
 * and falls back to copying and then deleting the source. Log and error texts are read by index
 * from a companion table that is built once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

class UpdateInstaller2(settingsManager: SettingsManager,private val listener:Environment) {
    /**
     * The root that init sets from the settings path; relocate compares the current settings path
     * against it.
     */
    private var directory:File



    /**
     * Creates the strings[3] child under the chosen path if it is missing, so later resolution has
     * an existing base.
     */
    init {
        val installationPathChoice = File(settingsManager.state.path)
        W9.i.b(strings[14] + installationPathChoice + strings[22])
        val installationDirectory = File(installationPathChoice, strings[3])
        if (!installationDirectory.exists()) {
            installationDirectory.mkdirs()
        }
        directory=installationPathChoice
    }


    /**
     * Resolves in two steps: base/strings[3]/childParentPath, then childRelativePath under that.
     */
    fun resolveInDirectory(childParentPath:String, childRelativePath:String):File {
        return FileUtils.resolveFile(FileUtils.resolveFile(File(directory, strings[3]),childParentPath),childRelativePath)
    }

    /**
     * For example, version "1.2" gives base/strings[3]/product.name/1.2/product.label.
     */
    fun resolveEntryFile(version:String, product:Artifact):File {
        return File(resolveInDirectory( product.name, version),product.label)
    }

    fun listEntries():List<AppContext> {
        return AppDirectoryScanner(directory).scan()
    }

    /**
     * A detected channelLocation is rejected through ErrorReporter; otherwise the scanner loads
     * from the canonical file path, and !! raises NullPointerException if it returns null.
     */
    fun installEntry(channelLocation: ChannelLocation, file: File, product:Artifact):AppContext {
        if (channelLocation.isDetected) {
            ErrorReporter.throwWrapped(strings[19])
        }
        return AppDirectoryScanner(directory).loadFor(channelLocation, file.canonicalPath, product)!!
    }
    /**
     * Does nothing when the path is unchanged; otherwise the move runs asynchronously, so this
     * returns before any file is moved.
     */
    fun relocate(settingsManager: SettingsManager, productManager: ProductManager) {
        val installationPathChoice = File(settingsManager.state.path)
        if (directory != installationPathChoice) {
            settingsManager.pathEvents.post(strings[17] + installationPathChoice)
            AsyncExecutor.instance.execute(MoveTask(this,installationPathChoice,settingsManager,productManager))
        }

    }
    private fun createBackupDirectory():File {
        return File(directory, strings[7])
    }



    /**
     * An existing dst is refused first. If the direct move fails, it copies instead; a failed copy
     * deletes the partial dst and throws. A failed source delete after a copy is only logged, so
     * every path that does not throw returns true.
     */
    private fun moveFile(src:File, dst:File):Boolean {
        W9.i.b(strings[2] + src + strings[23] + dst)
        if (dst.exists()) {
            W9.i.d(strings[24])
            ErrorReporter.throwWrapped(strings[28])
        }
        try {
            FileUtils.moveFile(src, dst)
        } catch (e: Throwable) {
            W9.i.d(e, strings[1] + src + strings[4] + dst)
            W9.i.b(strings[26])
            try {
                FileUtils.copyRecursively(src, dst)
            } catch (e1: Throwable) {
                W9.i.d(e1, strings[25] + src + strings[27] + dst)
                try {
                    FileUtils.deleteFile(dst)
                } catch (e2: Throwable) {
                    W9.i.d(e2, strings[8])
                }
                ErrorReporter.throwWrapped(strings[9] + src + strings[27] + dst)
            }
            W9.i.b(strings[20] + dst + strings[18] + src)
            try {
                FileUtils.deleteFile(src)
            } catch (e1: Throwable) {
                W9.i.d(e1, strings[30])
            }
            return true
        }
        W9.i.b(strings[29] + dst)
        return true
    }

    /**
     * Logs the message, updates settings through a ListenerAdapter, reports to the listener, then
     * cleans the unit events, in that order.
     */
    private fun release(settingsManager: SettingsManager, message: String) {
        W9.i.d(message)
        settingsManager.modifyState(ListenerAdapter(this))
        listener.onError(message)
        Cleaner.clean(settingsManager.unitEvents)
    }

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeTable()

        /**
         * Walks the data as chunks, each preceded by its length character. The first segment is
         * decoded with key 47 and the second with key 4, and results are stored in table order.
         */
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(33)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = '\u000f'.code
            var offset = -1
            outer@ while (true) {
                var key = 47
                offset++
                var chunk = data.substring(offset, offset + chunkLength)
                var secondPart = false
                while (true) {
                    val decoded = decode(key, toChars(chunk))
                    table[count++] = decoded
                    offset += chunkLength
                    if (!secondPart) {
                        if (offset < dataLength) {
                            chunkLength = data[offset].code
                            continue@outer
                        }
                        data = ""
                        dataLength = "".length
                        chunkLength = '\t'.code
                        offset = -1
                    } else if (offset < dataLength) {
                        chunkLength = data[offset].code
                    } else {
                        break@outer
                    }
                    key = 4
                    offset++
                    chunk = data.substring(offset, offset + chunkLength)
                    secondPart = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * A one-character chunk gets an extra XOR with 0x16 before the general decode.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask that cycles every 7 positions; index 8 uses 8 % 7
         * = 1, so mask 92. Interning lets equal results share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 48
                    1 -> 92
                    2 -> 32
                    3 -> 78
                    4 -> 34
                    5 -> 67
                    else -> 22
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
