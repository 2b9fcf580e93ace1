package com.jetbrains.toolbox

import java.io.File
import org.tinylog.Za.ZVk

/**
 * Batch processor for installed tools.
 *
 * Applies the pending update of every item whose path is not
 * among the excluded files.
 */
class ItemBatchProcessor(
    private val items: List<InstalledTool>,
    private val excludedFiles: List<File>,
    private val callback: (InstalledTool) -> Unit,
    private val context: DownloadTask
) {

    private val s: Array<String> = (chunks("", 13).map { decrypt(79, it.toChars()) } +
            chunks("", 10).map { decrypt(52, it.toChars()) }).toTypedArray()

    /**
     * Processes all items in the batch.
     *
     * Items whose path is excluded are skipped. Errors of single items are
     * collected and reported together once all items have been processed.
     */
    fun processAll() {

        val errors = mutableListOf<Throwable>()

        items.forEach { item ->

            val excluded = excludedFiles.contains(File(item.path))

            if (excluded) {
                ZVk.Zd.Zd(s[5] + item.info.displayTitle + s[2])
                return@forEach
            }

            ZVk.Zd.Zd(s[0] + item)

            try {
                PendingUpdateApplier(item, { callback(item) }, context).apply()
            } catch (e: Throwable) {
                ZVk.Zd.Zb(s[7] + item.path + e.message)
                errors.add(e)
            }
        }

        if (errors.isNotEmpty()) {
            throwCombined(errors)
        }
    }

    // Strings are stored as length-prefixed chunks, each one XOR-encoded
    private fun chunks(data: String, firstLength: Int): List<String> {
        val result = mutableListOf<String>()
        var length = firstLength
        var index = 0
        while (true) {
            result.add(data.substring(index, index + length))
            index += length
            if (index >= data.length) {
                return result
            }
            length = data[index].code
            index++
        }
    }

    private fun String.toChars(): CharArray {
        val chars = toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 3).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 42
                1 -> 67
                2 -> 127
                3 -> 118
                4 -> 105
                5 -> 77
                else -> 3
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
