package com.jetbrains.toolbox.http

import com.jetbrains.toolbox.LongId
import com.jetbrains.toolbox.ScriptRunner
import org.tinylog.kotlin.Logger

internal class IntelliJUpdateCheckCoroutine(
    private val task: ServerConnectTask,
    private val item: ItemInfo,
) {
    suspend fun run() {
        Logger.info(
            strings[0] +
                item.sizeBytes +
                strings[2] +
                task.settings.repositoryUrl +
                ' ' +
                task.settings.fileUrl
        )
        ScriptRunner.instance.terminateProcess(
            LongId(item.sizeBytes),
            10_000,
            false
        )
        task.project.installItem(
            repositoryUrl = task.settings.repositoryUrl,
            fileUrl = task.settings.fileUrl,
            plugins = null
        )
    }

    private companion object {
        internal val strings: Array<String?> = decryptStrings()

        // The table is stored as length-prefixed chunks in two blocks, each block with its own key.
        fun decryptStrings(): Array<String?> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 12
            var position = -1
            var salt = 26
            var lastBlock = false
            while (true) {
                position++
                result[count++] = decryptString(
                    salt = salt,
                    encrypted = data.substring(position, position + chunkLength).toCharArray()
                )
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                lastBlock = true
                data = ""
                length = data.length
                chunkLength = 24
                position = -1
                salt = 88
            }
            return result
        }

        fun decryptString(salt: Int, encrypted: CharArray): String {
            if (encrypted.size < 2) {
                encrypted[0] = (encrypted[0].code xor 0x51).toChar()
            }
            for (i in encrypted.indices) {
                val decrypted = encrypted[i].code xor
                    (
                        salt xor
                            when (i % 7) {
                                0 -> 59
                                1 -> 54
                                2 -> 34
                                3 -> 104
                                4 -> 40
                                5 -> 75
                                else -> 81
                            }
                    )
                encrypted[i] = decrypted.toChar()
            }
            return String(encrypted).intern()
        }
    }
}
