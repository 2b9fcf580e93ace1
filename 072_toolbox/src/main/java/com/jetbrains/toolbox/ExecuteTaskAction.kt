/*
 * Runs one install task for a feed entry. It finds the remote entry for the request in the
 * snapshot, resolves that entry's latest app through the registry, picks the matching version, and
 * may hand off to a session dispatch instead of installing. It then installs, applies the update
 * and logs the start and the outcome. Callers use it as a two-argument function. Every user-facing
 * or logged text comes from the companion's `messages` table, looked up by position.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda
import org.tinylog.a.W9

internal class ExecuteTaskAction(private val feedPresenter: FeedPresenter, private val sourceRequest: fR,
                                                   private val payload: fR) : Lambda<Unit>(2), (FeedSnapshot, Listener) -> Unit {
        override fun invoke(snapshot: FeedSnapshot, listener: Listener) = runTask(snapshot, listener)

        /**
         * Each early exit before the try block only reports an error or dispatches, then returns.
         * So `release()` and `unregister()` in the finally block run only once an install has been
         * attempted.
         */
        fun runTask(snapshot: FeedSnapshot, listener: Listener) {
            // Read once at the start. It later decides whether a failure that was already shown to
            // the user also gets the second log entry.
            val sharedValues = AppContext.sharedValues
            val entry = snapshot.findRemoteEntry(sourceRequest)

            if (entry == null) {
                feedPresenter.errorReporter.showError(messages[15])
                return
            }

            // Any Throwable from the lookup is shown using its own message, or table text when it
            // has none. The task then stops.
            val resolved = try {
                feedPresenter.appRegistry.lookup(entry.getLatest())
            } catch (error: Throwable) {
                feedPresenter.errorReporter.showError(error.message ?: messages[1])
                return
            }

            // A null result means no version of the entry fits the resolved app and the payload.
            val match = entry.find(resolved, payload)

            if (match == null) {
                feedPresenter.errorReporter.showError(messages[7])
                return
            }

            val config = match.version.getConfigNode()

            // Installation is diverted when the config flag reads true (false is the fallback) and
            // the current state does not accept the config's text value. In that case a
            // `SessionInfo` built from `sourceRequest` is dispatched instead.
            if (Collections.asBoolean(config.a(messages[11]), false) &&
                !feedPresenter.toolboxState.getCurrent().isAccepted(Collections.asText(config.a(messages[12])))
            ) {
                feedPresenter.dispatcher.dispatch(SessionInfo(sourceRequest, Collections.objectOf()))
                return
            }

            val actionLogger = feedPresenter.actionLogger
            // Logs the start with the listener's numeric id and the version's name and label. The
            // same four values identify the later success or failure entry.
            actionLogger.reportErrorAction(messages[2], listener.getNumericId(), match.version.getName(), match.version.getLabel())

            try {
                val installed = feedPresenter.performInstall(match, listener)
                // The version number is taken from a value nested three levels deep inside
                // `sourceRequest`.
                val versionNumber = VersionNumber(
                    Collections.asObject(
                        Collections.asObject(Collections.asObject(sourceRequest.a(messages[4])).a(messages[8])).a(
                            messages[9]
                        )
                    )
                )

                // Applies the installed result using the update mode that is current at this
                // moment. A success entry follows only if this call does not throw.
                feedPresenter.applyUpdate(installed, versionNumber, feedPresenter.toolboxState.getCurrent().getUpdateMode())
                actionLogger.reportErrorAction(
                    messages[6], listener.getNumericId(), match.version.getName(), match.version.getLabel(),
                    messages[17]
                )
            } catch (error: Throwable) {
                // Uses table text when the exception has no message. The failure is logged with
                // its stack through `W9.i.d`.
                val message = error.message ?: messages[5]
                W9.i.d(error, message)

                // If the task was not cancelled, the failure is logged and shown to the user. When
                // `sharedValues` was non-null, the method returns here and the finally block still
                // runs. A cancelled task, or a null `sharedValues`, reaches the second failure
                // entry below instead.
                if (!listener.isCancelled()) {
                    feedPresenter.actionLogger.reportErrorAction(
                        messages[10], listener.getNumericId(), match.version.getName(),
                        match.version.getLabel(), messages[0]
                    )
                    feedPresenter.errorReporter.showError(message)

                    if (sharedValues != null) {
                        return
                    }
                }

                feedPresenter.actionLogger.reportErrorAction(
                    messages[10], listener.getNumericId(), match.version.getName(),
                    match.version.getLabel(), messages[14]
                )
            } finally {
                // Runs after success, after failure and after the return inside the catch block.
                feedPresenter.appRegistry.release()
                listener.unregister()
            }
        }

        private companion object {
            /**
             * Built once when the class loads. The parts of the first blob come first, then those
             * of the second, so indexes follow that order.
             */
            private val messages: Array<String> = mutableListOf<String>().also {
                unpack("", '\u0006', 102, it)
                unpack("", '\t', 47, it)
            }.toTypedArray()

            // Splits a length-prefixed blob into its parts and decodes each one.
            private fun unpack(blob: String, firstLength: Char, key: Int, out: MutableList<String>) {
                // Each blob holds a part, then a char whose code gives the next part's length,
                // then that part, and so on. For example, with a first length of 6, the first part
                // covers offsets 0 to 5, the char at offset 6 gives the next length, and the next
                // part starts at 7.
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

            /**
             * Only single-char parts get an extra XOR with 0x68 before `decrypt`. Longer parts
             * pass through unchanged.
             */
            private fun prepare(s: String): CharArray {
                val chars = s.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x68).toChar()
                }
                return chars
            }

            /**
             * Each char is XORed with `key xor mask`, where the mask cycles every 7 positions. For
             * example, with key 102 the char at index 8 uses mask 47, giving 102 xor 47 = 73.
             * Results are interned.
             */
            private fun decrypt(key: Int, chars: CharArray): String {
                for (index in chars.indices) {
                    val mask = when (index % 7) {
                        0 -> 36
                        1 -> 47
                        2 -> 115
                        3 -> 58
                        4 -> 67
                        5 -> 77
                        else -> 104
                    }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                }
                return String(chars).intern()
            }
        }
    }
