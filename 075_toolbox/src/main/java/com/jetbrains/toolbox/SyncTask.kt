/*
 * Processes a bundle of local update entries against one download task. The task is hidden and
 * registered with the file system; if that returns null it logs, shows an error and stops.
 * Otherwise each entry that has a current offer gets its own submitted download, whose PanelCloser
 * joins the queued task's start queue, and the entry is then updated if disabled or installed if
 * not. The loop stops early once the queued task is busy, and the item store is saved after each
 * processed entry and again at the end.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull
import org.tinylog.a.W7

internal class SyncTask(val manager: UpdateManager) : Function2<EntryBundle, DownloadTask, Unit> {

    override fun invoke(entries: EntryBundle, task: DownloadTask) {
        processEntries(entries, task)
    }

    fun processEntries(@NotNull entries: EntryBundle, @NotNull task: DownloadTask) {
        task.hide()

        val queued = manager.fileSystem.addTask(task)
        if (queued == null) {
            W7.i.d(encodedStrings[3])
            manager.notifier.showError(encodedStrings[2])
            return
        }

        try {
            // Each element is cast to UpdateState; one of another type throws ClassCastException,
            // which leaves through the outer finally.
            val iterator = entries.localEntries.iterator()
            while (iterator.hasNext()) {
                val state = iterator.next() as UpdateState
                // Busy is checked before each entry, so work already started finishes but no new
                // entry begins.
                if (queued.isBusy) {
                    break
                }

                // Entries whose offer is null are skipped without submitting anything.
                val offer = state.currentOffer(false, manager.itemStore)
                if (offer != null) {
                    val offer2 = offer
                    val fileSystem = manager.fileSystem
                    val item = state.current
                    val strings = encodedStrings
                    // A null download means this entry is logged and skipped while the loop goes
                    // on to the next one.
                    val download = fileSystem.submit(item, strings[0], ItemVisibility.INDETERMINATE)

                    if (download == null) {
                        W7.i.b(StringBuilder().append(strings[5]).append(state.current).append(strings[6]).toString())
                        continue
                    }

                    // The closer is queued before the work starts, so it is in the start queue
                    // even if the update or install throws.
                    queued.startQueue.add(PanelCloser(download))

                    try {
                        // Disabled entries take the update path with the selected release's
                        // version; the others take the install path. Both calls end with true.
                        if (state.isDisabled) {
                            manager.performUpdate(offer2, download, state.selectedRelease.version(), true)
                        } else {
                            manager.performInstall(state, offer2, download, false, true)
                        }
                    } finally {
                        // Per-entry cleanup runs even when the work throws: save, trigger a reset
                        // on the state subject, then stop this entry's download; an exception
                        // still propagates and ends the loop.
                        manager.itemStore.save()
                        ResetTrigger.trigger(manager.stateSubject)
                        download.stop()
                    }
                }
            }
        } finally {
            // Saved again so the store is written however the loop ends, by break, by running out
            // or by exception.
            manager.itemStore.save()
        }
    }

    companion object {

        // Decodes the obfuscated string table
        private val encodedStrings: Array<String> = run {
            // Same two-source scheme as in LoadTask: the first source is decoded with seed 67, the
            // second with seed 117, and each source starts from its own initial length character.
            val ss = Array(7) { "" }
            var i = 0

            var s = ""
            var length = "".length
            var c = '\t'
            var index = -1

            outer@ while (true) {
                var seed = 67
                index++
                var chunk = s.substring(index, index + c.code)
                var stage = -1

                while (true) {
                    val charArray = chunk.toCharArray()

                    if (charArray.size < 2) {
                        charArray[0] = (charArray[0].code.toInt() xor 30).toChar()
                    }

                    for (n in charArray.indices) {
                        val key = when (n % 7) {
                            0 -> 89
                            1 -> 53
                            2 -> 22
                            3 -> 46
                            4 -> 9
                            5 -> 35
                            else -> 30
                        }

                        charArray[n] = (charArray[n].code.toInt() xor (seed xor key)).toChar()
                    }

                    val decoded = String(charArray).intern()
                    when (stage) {
                        0 -> {
                            ss[i++] = decoded
                            index += c.code

                            if (index < length) {
                                c = s[index]
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            ss[i++] = decoded
                            index += c.code

                            if (index < length) {
                                c = s[index]
                                continue@outer
                            }

                            s = ""
                            length = "".length
                            c = '\u0011'
                            index = -1
                        }
                    }

                    seed = 117
                    index++
                    chunk = s.substring(index, index + c.code)
                    stage = 0
                }
            }

            ss
        }
    }
}
