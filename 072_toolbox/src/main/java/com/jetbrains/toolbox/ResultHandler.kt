/*
 * Handles a snapshot that may be null. A non-null snapshot is passed with the tracker to the
 * callback, and a null one shows the failure message. In both branches the tracker is unregistered
 * afterwards, as long as the callback does not throw.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ResultHandler(private val feedPresenter: FeedPresenter,
                                                          private val callback: (FeedSnapshot, Listener) -> Unit,
                                                          private val tracker: Listener) : Lambda<Unit>(1), (FeedSnapshot?) -> Unit {
        override fun invoke(snapshot: FeedSnapshot?) = handleResult(snapshot)

        fun handleResult(snapshot: FeedSnapshot?) {
            // Read before the callback runs, so any change the callback makes to `sharedValues`
            // does not affect the check below.
            val sharedValues = AppContext.sharedValues

            if (snapshot != null) {
                callback(snapshot, tracker)

                // Even after the callback has run, the failure message is shown whenever
                // `sharedValues` was null.
                if (sharedValues == null) {
                    feedPresenter.errorReporter.showError(failureMessage)
                }
            } else {
                feedPresenter.errorReporter.showError(failureMessage)
            }

            // Skipped if the callback throws, because nothing guards this call.
            tracker.unregister()
        }

        private companion object {
            /**
             * Decoded once with key 84 and reused for both error paths.
             */
            private val failureMessage = decrypt(84, prepare(""))

            // Decodes the obfuscated string constants of this class.
            private fun prepare(s: String): CharArray {
                val chars = s.toCharArray()
                // A one-char string is first XORed with 0x28.
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x28).toChar()
                }
                return chars
            }

            private fun decrypt(key: Int, chars: CharArray): String {
                for (index in chars.indices) {
                    // For example, index 0 uses mask 125, so with key 84 the char is XORed with 84
                    // xor 125 = 41.
                    val mask = when (index % 7) {
                        0 -> 125
                        1 -> 57
                        2 -> 80
                        3 -> 122
                        4 -> 56
                        5 -> 107
                        else -> 40
                    }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }
