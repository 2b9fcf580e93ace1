/*
 * Uploads an installed app to remotePath through an installer that the module returns for the
 * InstalledApp held in the connection reference. A successful upload is logged with the path
 * appended. A Throwable from uploadTo is logged with the path and exception message, and a
 * user-facing error is shown that is built from the app's manifest name and that message. Log and
 * message fragments come from a five-slot static table filled by two unpack calls.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref
import org.tinylog.a.W8

class UploadTask(private val module: ClientModule, private val connection: Ref.ObjectRef<*>, private val remotePath: String) : () -> Unit {
    companion object {
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(5)
            val next = unpack("", 21, 5, result, 0)
            // Continues filling from the slot the first call returned, e.g. slot 2 if the first
            // constant held two chunks.
            unpack("", 29, 32, result, next)
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Splits length-prefixed chunks out of a packed constant and decodes each one
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var next = start
            var chunkLength = firstLength
            var pos = 0
            while (true) {
                into[next++] = decode(key, scramble(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length) return next
                // The next chunk's length is the code of the char right after the previous chunk.
                chunkLength = packed[pos].code
                pos++
            }
        }

        // Prepares a packed constant for decoding
        private fun scramble(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        // Decodes a packed constant with this class's key table
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 120
                    1 -> 82
                    2 -> 22
                    3 -> 58
                    4 -> 36
                    5 -> 30
                    else -> 57
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke() {
        upload()
    }

    fun upload() {
        // connection.element is cast outside the try, so a failing cast or forApp call propagates
        // to the caller.
        val installer = ClientModule.installerOf(module).forApp(connection.element as InstalledApp)
        try {
            installer.uploadTo(remotePath)
            // Success text is table entry 0 followed directly by the path.
            W8.i.b(strings[0].plus(remotePath))
            return
        } catch (e: Throwable) {
            // Layout: strings[3], path, strings[4], then e.message; String.plus turns a null
            // message into the text "null".
            W8.i.c(strings[3].plus(remotePath).plus(strings[4]).plus(e.message))
            ClientModule.errorReporterOf(module).showError(
                strings[2]
                    .plus((connection.element as InstalledApp).getManifest().getName()).plus(strings[1])
                    .plus(e.message)
            )
            return
        }
    }
}
