package com.jetbrains.toolbox.http

import org.tinylog.kotlin.Logger

internal class IntelliJUpdateFetchCoroutine(
    private val task: ServiceTask,
) {
    suspend fun run() {
        Logger.info(
            strings[0] + task.getConnection().repositoryUrl + ' ' + task.getConnection().fileUrl + strings[1]
        )
        task.getProject().runWithProgress(
            repositoryUrl = task.getConnection().repositoryUrl,
            fileUrl = task.getConnection().fileUrl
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
            var chunkLength = 19
            var position = -1
            var salt = 120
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
                chunkLength = 47
                position = -1
                salt = 40
            }
            return result
        }

        fun decryptString(salt: Int, encrypted: CharArray): String {
            if (encrypted.size < 2) {
                encrypted[0] = (encrypted[0].code xor 0x59).toChar()
            }
            for (i in encrypted.indices) {
                val decrypted = encrypted[i].code xor
                    (
                        salt xor
                            when (i % 7) {
                                0 -> 88
                                1 -> 106
                                2 -> 46
                                3 -> 41
                                4 -> 31
                                5 -> 38
                                else -> 89
                            }
                    )
                encrypted[i] = decrypted.toChar()
            }
            return String(encrypted).intern()
        }
    }
}
