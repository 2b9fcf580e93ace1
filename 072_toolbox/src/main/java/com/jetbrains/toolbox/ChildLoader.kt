/*
 * Runs one pass over a feed snapshot that trims each item's builds. It first starts a sync task
 * through the scheduler and the task registry. Then, for each non-ignored item with more builds
 * than the keep count, it opens a per-item task, links that task to the sync token's cancellation
 * and calls FeedPresenter.cleanUp with the collected build ids. The hidden flag lowers both tasks
 * to HIDDEN priority, reads the keep count from settings instead of using 1, and suppresses error
 * notices.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

internal class ChildLoader(private val owner: FeedPresenter, private val hidden: Boolean) : () -> Unit {
    override operator fun invoke() {
        loadChildren()
    }

    fun loadChildren() {
        val sharedValues = AppContext.getSharedValues()
        W9.i.b(strings[4])
        val feedSnapshot = FeedPresenter.getFeedStore(owner).snapshot()
        val syncReg = FeedPresenter.getSyncScheduler(owner).schedule(strings[0], if (hidden) Priority.HIDDEN else Priority.INFERIOR)
        val syncToken = FeedPresenter.getTaskRegistry(owner).begin(syncReg)
        // With no token the pass stops here, before the try block, and it shows an error only when
        // not hidden.
        if (syncToken == null) {
            W9.i.d(strings[6])
            if (!hidden) {
                FeedPresenter.getNotifier(owner).showError(strings[3])
            }
            return
        }
        try {
            val items = feedSnapshot.items().iterator()
            // In a do-while, continue jumps to the while condition. So skipped items, like
            // finished ones, lead on to the next item only while sharedValues is non-null.
            do {
                if (!items.hasNext()) {
                    break
                }
                val itm = items.next()
                // The token is checked before each item, so a cancelled sync stops between items.
                // Returning still runs the outer finally.
                if (syncToken.isCancelled()) {
                    return
                }
                if (itm.isIgnored()) {
                    continue
                }
                // Example: hidden, with versionsToKeep 2, an item with 3 builds passes the size
                // check, while one with 2 builds is skipped. When not hidden, any item with more
                // than one build goes on.
                val setting =
                    if (hidden) FeedPresenter.getSettingsStore(owner).current().versionsToKeep() else 1
                val extensions = itm.builds()
                if (extensions.size <= setting) {
                    continue
                }
                val tags = mutableListOf(itm.currentBuild().id())
                // Only a keep count of exactly 2 adds the previous build's id. Any other count
                // leaves just the current build's id in tags.
                if (setting == 2) {
                    itm.previousBuild()?.let {
                        tags.add(it.id())
                    }
                }
                val disposable = FeedPresenter.getTaskRegistry(owner).beginFor(
                    itm.currentBuild(),
                    strings[1],
                    if (hidden) Priority.HIDDEN else Priority.INFERIOR
                )
                if (disposable == null) {
                    W9.i.b(strings[5] + itm.currentBuild() + strings[2])
                    if (sharedValues != null) {
                        continue
                    }
                }
                // Cancelling the sync token invokes CompletionCallback, which cancels this item's
                // task too.
                syncToken.cancellation().subscribe(
                    CompletionCallback(
                        disposable
                    )
                )

                try {
                    // A failure on one item is shown (unless hidden) but does not end the pass.
                    // The finally refreshes the view and closes the item task.
                    FeedPresenter.cleanUp(owner, extensions, tags, syncToken)
                } catch (ex: Throwable) {
                    if (!hidden) {
                        FeedPresenter.getNotifier(owner).showError(
                            ex.message ?: ex.toString()
                        )
                    }
                } finally {
                    FeedPresenter.getView(owner).refresh()
                    disposable!!.close()
                }
            } while (sharedValues != null)
        } finally {
            FeedPresenter.getView(owner).refresh()
            syncReg.close()
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()
        private fun toXorBuffer(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2d).toChar()
            }
            return chars
        }

        private fun decrypt(len: Int, buf: CharArray): String {
            for (pos in buf.indices) {
                buf[pos] =
                    (buf[pos].code xor (len xor (when (pos % 7) {
                        5 -> 124
                        4 -> 88
                        3 -> 32
                        2 -> 3
                        1 -> 4
                        0 -> 103
                        else -> 45
                    }))).toChar()
            }
            return String(buf).intern()
        }

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val ss = arrayOfNulls<String>(7)
            var si = 0
            var s = ""
            var length = s.length
            var c = '\u001c'.code
            var k = -1
            // Decodes two encoded strings in turn. Chunks of the first use key 124, and once it is
            // used up, s switches to the second, whose chunks use key 113 until it also runs out.
            outer@ while (true) {
                var xKey = 124
                k++
                var xEnc = s.substring(k, k + c)
                var i = -1
                while (true) {
                    val y = decrypt(xKey, toXorBuffer(xEnc))
                    when (i) {
                        0 -> {
                            ss[si++] = y
                            k += c
                            if (k < length) {
                                c = s[k].code
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            ss[si++] = y
                            k += c
                            if (k < length) {
                                c = s[k].code
                                continue@outer
                            }
                            s =
                                ""
                            length = s.length
                            c = '\u0019'.code
                            k = -1
                        }
                    }
                    xKey = 113
                    k++
                    xEnc = s.substring(k, k + c)
                    i = 0
                }
            }
            return ss as Array<String>
        }
    }
}
