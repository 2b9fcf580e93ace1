package com.jetbrains.toolbox

/**
 * The report that is responsible for displaying progress of the operation
 * through logging or notifications.
 */
interface ProgressReporter {
    /**
     * Report progress of the operation.
     *
     * @param progress - The snapshot of the progress.
     */
    fun reportProgress(progress: TaskSnapshot)

    /**
     * Report the total count of the operation.
     *
     * @param count - The total count.
     */
    fun reportCount(count: Long)

    /**
     * Report information about the operation.
     *
     * @param message - The message to report.
     */
    suspend fun info(message: String)

    /**
     * Warn about the operation.
     *
     * @param message - The message to report.
     */
    suspend fun warn(message: String)

    companion object ReporterFactory {
        /**
         * Create [ProgressReporter] based on the current environment.
         * Prefer native operating system notifications rather than logging.
         *
         * @param [uiApi] - the instance of the UI based on [SignalHub].
         * @return Progress reporter based on the config in the [Settings].
         */
        fun createReporter(uiApi: SignalHub): ProgressReporter {
            return if (Settings.instance.isLinuxOs) {
                LinuxNotifier()
            } else if (Settings.instance.isWindowsOs) {
                ServiceNotifier(uiApi)
            } else if (Settings.instance.isMacOs) {
                MacNotifier()
            } else LoggingReporter()
        }

        val name: String
            get() = names[0]

        private val names: Array<String>

        init {
            // Decodes the string constants
            val strings = Array(2) { "" }
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = 17
            var position = -1
            while (true) {
                position++
                strings[count++] = decodeChars(7, toMaskedChars(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position].code
            }
            names = strings
        }

        private fun toMaskedChars(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) chars[0] =
                (chars[0].code xor 0x1f).toChar()
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask: Int = when (i % 7) {
                    0 -> 117
                    1 -> 115
                    2 -> 83
                    3 -> 25
                    4 -> 10
                    5 -> 115
                    else -> 31
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
