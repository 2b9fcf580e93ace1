/*
 * Removes each item in the downloader's state whose settings id is marked for removal, reporting
 * progress as it goes. It filters the state, logs the count and returns early if nothing matches.
 * Otherwise it opens one visible task and removes items one at a time, each under a hidden subtask
 * named by its build. It waits for that subtask before adding a step.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

suspend fun removeItems(updater: ItemUpdater) {
    val toRemove = ItemUpdater.getDownloader(updater).getState()
        .mapNotNull {
            if (!ItemUpdater.Companion.isMarkedForRemoval(it.getSettings().getId())) return@mapNotNull null
            it
        }
    Logger.info(strings[2] + toRemove.size)
    if (toRemove.isEmpty()) return
    val progress = ItemUpdater.getProgressDialog(updater).addTask(
        KeyValuePair(i18n.tr(strings[6]), i18n.tr(strings[1])),
        TaskVisibility.NORMAL
    )
    // The visible task is given the item count, and each pass of the loop adds one step. Three
    // items therefore give three steps.
    progress.advance(toRemove.size)
    toRemove.forEach {
        val handle = ItemUpdater.getProgressDialog(updater).addTaskNamed(it.getSettings().getBuild(), TaskVisibility.HIDDEN)
        // A failure on one item is logged with its key and does not stop the loop. That item's
        // subtask is still awaited and its step still counted.
        try {
            ItemUpdater.getDownloader(updater).removeWithCallback(it, handle)
        } catch (cause: Throwable) {
            Logger.b(cause, strings[4] + it.toKey())
        }
        handle.awaitCompletion()
        progress.addSteps(1)
    }
    progress.awaitCompletion()
}

// Encrypted string table: each blob holds length-prefixed chunks, each decoded with its own key.
private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(8)
    var count = 0
    // The two blobs fill one table in turn, each with its own first length and key. count carries
    // over from one blob to the next.
    for ((data, firstLength, key) in listOf(Triple("", 0x14, 58), Triple("", 0x1e, 98))) {
        var length = firstLength
        var index = 0
        while (true) {
            table[count++] = decode(key, data.substring(index, index + length))
            index += length
            if (index >= data.length) break
            length = data[index].code
            index++
        }
    }
    @Suppress("UNCHECKED_CAST")
    table as Array<String>
}

private fun decode(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x23).toChar()
    }
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 11
            1 -> 73
            2 -> 38
            3 -> 77
            4 -> 1
            5 -> 59
            else -> 35
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
