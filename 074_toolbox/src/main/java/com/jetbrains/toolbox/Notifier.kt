/*
 * Defines the calls shared by the platform notifiers, and the factory picks one implementation for
 * the current operating system. createNotifier builds a new instance on each call, and only the
 * Windows one receives the given StatusFlow. DBusNotifier uses label as its notification title.
 */
package com.jetbrains.toolbox

interface Notifier {

    suspend fun showMessage(message: String)
    suspend fun showAlert(message: String)

    fun reportCount(count: Long)
    fun reportProgress(progress: ProgressInfo)

    companion object NotifierFactory {

        // A getter with no backing field, so the table is read on each access and is already built
        // even though it is declared below.
        val label: String
            get() = strings[1]

        private val strings = decodeStrings()

        // Linux is checked first, then Windows, then macOS, and any other system gets
        // NullNotifier.
        fun createNotifier(uiApi: StatusFlow): Notifier {
            return if (AppEnvironment.instance.isLinux) {
                DBusNotifier()
            } else if (AppEnvironment.instance.isWindows) {
                UiApiNotifier(uiApi)
            } else if (AppEnvironment.instance.isMac) {
                MacNotifier()
            } else {
                NullNotifier()
            }
        }

        // Encrypted string table: chunks after the first are prefixed by their length
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // The single segment, decoded with key 10, must yield exactly two chunks, the first
            // one five characters long. The unchecked cast relies on every slot being filled.
            val result = arrayOfNulls<String>(2)
            var index = 0
            val encoded = ""
            var chunkLength = 5
            var offset = 0
            while (true) {
                result[index++] = decrypt(10, unmask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= encoded.length) break
                chunkLength = encoded[offset].code
                offset++
            }
            return result as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 14
                    1 -> 86
                    2 -> 48
                    3 -> 76
                    4 -> 50
                    5 -> 100
                    else -> 18
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
