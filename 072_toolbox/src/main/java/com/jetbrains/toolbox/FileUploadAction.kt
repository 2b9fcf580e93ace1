/*
 * Uploads `remotePath` through the registry operation belonging to the client context held in
 * `clientRef`. It runs as a no-argument function. Success is logged at `b` level. A failure is
 * logged at `c` level and shown to the user together with the client's title and the error text.
 * `clientRef.element` is read when the action runs, so whichever context the ref holds at that
 * time is the one used.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import org.tinylog.a.W9

internal class FileUploadAction(private val feedPresenter: FeedPresenter,
                                                      private val clientRef: Ref.ObjectRef<AppContext>,
                                                      private val remotePath: String) : Lambda<Unit>(0), () -> Unit {
        override fun invoke() = uploadFile()

        fun uploadFile() {
            // This call is outside the try block, so an exception from `operationFor` reaches the
            // caller and is not shown to the user.
            val operation = feedPresenter.appRegistry.operationFor(clientRef.element)

            try {
                operation.upload(remotePath)
                W9.i.b(messages[2] + remotePath)
            } catch (error: Throwable) {
                // The log line and the user message are both built by concatenating table
                // fragments. A null `error.message` is appended as the text "null".
                W9.i.c(messages[3] + remotePath + messages[1] + error.message)
                val message =
                    messages[0] + clientRef.element.getData().getTitle() + messages[4] + error.message
                feedPresenter.errorReporter.showError(message)
            }
        }

        private companion object {
            /**
             * The parts of the blob decoded with key 80 take the first indexes, and the parts of
             * the key 118 blob follow.
             */
            private val messages: Array<String> = mutableListOf<String>().also {
                unpack("", '\r', 80, it)
                unpack("", '\u001d', 118, it)
            }.toTypedArray()

            // Splits a length-prefixed blob into its parts and decodes each one.
            private fun unpack(blob: String, firstLength: Char, key: Int, out: MutableList<String>) {
                // Each following part's length is read from the char just after the previous part.
                // That char is skipped before the next part starts.
                var length = firstLength.code
                var offset = -1
                while (true) {
                    offset++
                    out.add(decrypt(key, prepare(blob.substring(offset, offset + length))))
                    offset += length
                    if (offset >= blob.length) {
                        return
                    }
                    length = blob[offset].code
                }
            }

            private fun prepare(s: String): CharArray {
                val chars = s.toCharArray()
                // Single-char parts are first XORed with 0x41.
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x41).toChar()
                }
                return chars
            }

            private fun decrypt(key: Int, chars: CharArray): String {
                for (index in chars.indices) {
                    // The mask repeats every 7 chars. For example, with key 80 index 3 uses mask
                    // 60, and 80 xor 60 = 108.
                    val mask = when (index % 7) {
                        0 -> 66
                        1 -> 39
                        2 -> 38
                        3 -> 60
                        4 -> 116
                        5 -> 34
                        else -> 65
                    }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }
