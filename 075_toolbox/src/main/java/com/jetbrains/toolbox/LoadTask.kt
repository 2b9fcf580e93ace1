/*
 * Runs one install and records its result. execute calls runInstall with the page source and
 * download session. On any Throwable it logs, shows an error built from the exception message,
 * reports to the tracker with one decoded string and returns without touching the registry. On
 * success it replaces the page source with the target in the registry, runs a ConfigureAction
 * carrying this task on the plugins, applies the entry's channel and reports with a different
 * decoded string. Either way the item store is saved and the session is stopped.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

/**
 * pageSource is the item installed and then replaced; target takes its place in the registry and
 * is what ConfigureAction passes first to onUpdate.
 */
internal class LoadTask(
    val manager: UpdateManager,
    val pageSource: AppItem,
    val session: DownloadTask,
    val entry: UpdateState,
    val target: AppItem
) : Function0<Unit> {

    override fun invoke() {
        execute()
    }

    fun execute() {
        try {
            try {
                // Any Throwable here, errors included, lands in the catch below.
                manager.runInstall(pageSource, session)

                val logger = W7.i
                val builder = StringBuilder()
                val strings = encodedStrings
                // The log line is the page source placed between two decoded strings.
                logger.a(builder.append(strings[1]).append(pageSource).append(strings[6]).toString())
            } catch (e: Throwable) {
                val logger = W7.i
                val builder = StringBuilder()
                val strings = encodedStrings
                logger.c(builder.append(strings[2]).append(pageSource).append(strings[5]).append(e.message).toString())

                // A null exception message is appended as the text null.
                manager.notifier.showError(StringBuilder().append(strings[0]).append(e.message).toString())
                manager.tracker.report(entry.channel, pageSource.displayName, target.displayName, strings[4])

                // The return skips the registry, plugin and channel steps, but the outer finally
                // still runs.
                return
            }

            // The registry replacement comes before the plugin callback and the channel change.
            manager.registry.replace(pageSource, target)
            manager.runOnPlugins(ConfigureAction(this))
            manager.applyChannel(entry, pageSource.source)
            manager.tracker.report(entry.channel, pageSource.displayName, target.displayName, encodedStrings[3])
        } finally {
            // Runs after success, failure and the early return alike; the store is saved before
            // the session is stopped.
            manager.itemStore.save()
            session.stop()
        }
    }

    companion object {

        // Decodes the obfuscated string table
        private val encodedStrings: Array<String> = run {
            // Seven strings come from two sources. The outer loop decodes chunks of the first
            // source with seed 105; when that source runs out, source, length, length character
            // and index are reset, and the inner loop then decodes the second source with seed 14
            // at stage 0 until it ends.
            val ss = Array(7) { "" }
            var i = 0

            var s = ""
            var length = "".length
            var c = '"'
            var index = -1

            outer@ while (true) {
                var seed = 105
                index++
                var chunk = s.substring(index, index + c.code)
                var stage = -1

                while (true) {
                    val charArray = chunk.toCharArray()

                    if (charArray.size < 2) {
                        charArray[0] = (charArray[0].code.toInt() xor 47).toChar()
                    }

                    for (n in charArray.indices) {
                        val key = when (n % 7) {
                            0 -> 10
                            1 -> 77
                            2 -> 47
                            3 -> 62
                            4 -> 27
                            5 -> 3
                            else -> 47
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
                            c = '"'
                            index = -1
                        }
                    }

                    // From here on only the second source is read, every chunk with this seed.
                    seed = 14
                    index++
                    chunk = s.substring(index, index + c.code)
                    stage = 0
                }
            }

            ss
        }
    }
}
