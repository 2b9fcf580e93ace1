/*
 * Runs the per-item update loop for every app in the current channel state, and stops with an
 * alert when there is no state or no tracked channel. Once progress starts, each app is resolved
 * against stateRepository, given an indeterminate task from channelSource, and handed to
 * itemInstaller.runUpdateLoop inside a. Apps that fail to resolve or get no task are skipped. The
 * channel's cancellation handlers cancel each task, and a cancelled channel ends the loop.
 * Messages come from a string table decoded once at load time.
 */
package com.jetbrains.toolbox

import c.a.a
import org.tinylog.kotlin.Logger

private val strings: Array<String> = decodeStrings()

internal suspend fun ApplicationManager.runItemUpdateLoop(
    progress: ProgressReporter,
) {
    val state = applicationRegistry.currentChannelState()
    when {
        state == null -> {
            notifier
                .showAlert(i18n.tr(strings[3]))
            return
        }
    }
    progress.start()
    val channel = channelSource.trackProgress(progress)
    if (channel == null) {
        Logger.c(strings[1])
        notifier
            .showAlert(i18n.tr(strings[2]))
        return
    }

    state.apps.forEach {
        when {
            // Checked before each app, so apps after a cancellation are never started.
            channel.isCancelled() -> {
                return
            }
        }

        val itemState = it.resolve(stateRepository) ?: return@forEach
        val task = channelSource
            .startTask(
                /* item = */ it.item,
                /* reportMessage = */ i18n.tr(strings[5]),
                /* progressState = */ ProgressState.INDETERMINATE,
            )
        when {
            task == null -> {
                Logger.info(strings[0] + it.item + strings[6])
                return@forEach
            }
        }

        // Cancelling the channel also cancels this item's task, which the update loop checks
        // through isCancelled.
        channel.cancellationHandlers.add { task.cancel() }
        a(
            block = {
                itemInstaller.runUpdateLoop(
                    item = it,
                    job = task,
                    initialStatus = itemState,
                    cancelled = task::isCancelled,
                )
            },
        )
    }
}

private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(11)
    // The first block fills slots from 0, and the second starts at the count the first returns.
    val count = decodeBlock("", '\u0011', 38, decoded, 0)
    decodeBlock("", '\u0014', 37, decoded, count)
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
}

// Each block holds strings prefixed by their length as a char; the first length is passed in.
private fun decodeBlock(block: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength.code
    var index = -1
    while (true) {
        index++
        out[count++] = decodeString(key, decodeChars(block.substring(index, index + length)))
        index += length
        if (index >= block.length) {
            return count
        }
        length = block[index].code
    }
}

private fun decodeChars(chars: String): CharArray {
    val charArray = chars.toCharArray()
    if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 0x7c).toChar()
    }
    return charArray
}

private fun decodeString(key: Int, chars: CharArray): String {
    val charsLength = chars.size
    var counter = 0
    while (counter < charsLength) {
        val mask = when (counter % 7) {
            0 -> 42
            1 -> 109
            2 -> 89
            3 -> 106
            4 -> 68
            5 -> 101
            else -> 124
        }
        // Each char is XORed with key xor a mask that repeats every 7 positions; for example,
        // index 8 uses mask 109.
        chars[counter] = (chars[counter].code xor (key xor mask)).toChar()
        counter++
    }
    return String(chars).intern()
}
