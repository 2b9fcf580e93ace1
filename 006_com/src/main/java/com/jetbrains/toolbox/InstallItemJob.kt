/*
 * Installs one catalog item by finding it by id and version, building an install request and
 * preparing the provider, then passing all three to performInstall. Any failed step shows a
 * notification and returns early.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

suspend fun UpdateManager.installItemJob(
    progress: ProgressReporter,
    itemId: String,
    itemVersion: String
) {
    // A missing id and version pair ends the job before anything is logged.
    val item = store.items.findItem(itemId, itemVersion).takeIf { it != null }
        ?: run {
            catalog.showNotification(strings[0])
            return
        }
    Logger.info(strings[5] + item.installedItem.describe())
    val localItem =
        item.createRequest(policy, true) ?: run {
            catalog.showNotification(
                i18n.tr(strings[2])
            )
            return
        }
    // If preparation fails, the request's install path is reported both in the log and in the
    // notice.
    val lifetime =
        provider.prepare(item.installedItem, progress)
            ?: run {
                val itemString = localItem.installedItem.installPath
                Logger.c(strings[1] + itemString + strings[9])
                catalog.showNotification(
                    i18n.tr(
                        strings[6],
                        itemString
                    )
                )
                return
            }
    performInstall(item, localItem, lifetime, false)
}

private val strings: Array<String> = buildStrings()

// The string table is stored in two encoded literals, each with its own key.
private inline fun buildStrings(): Array<String> {
    val array = arrayOfNulls<String>(10)
    var s = ""
    var key = 70
    var i = 0
    var j = -1
    var k = 14
    var lastPart = false
    while (true) {
        j++
        array[i++] = s.substring(j, j + k).xor().decrypt(key)

        // When a chunk reaches the end of the first literal, reading switches to the second
        // literal with its own start length.
        if (j + k >= s.length) {
            if (lastPart) {
                break
            }
            lastPart = true
            s = ""
            key = 38
            j = -1
            k = 10
            continue
        }

        // The char after a chunk holds the next chunk's length, and the next j++ skips past it.
        j += k
        k = s[j].toInt()
    }
    @Suppress("UNCHECKED_CAST")
    return array as Array<String>
}

private fun String.xor(): CharArray {
    val chars = this.toCharArray()

    // Single-char chunks get an extra XOR with 117.
    if (chars.size < 2) {
        val char = chars[0]
        chars[0] = char.toInt().xor(117).toChar()
    }

    return chars
}

private fun CharArray.decrypt(key: Int): String {
    val length = this.size

    for (i in 0 until length) {
        // The mask combines the key with a pattern that repeats every 7 positions.
        val xor =
            (if (i % 7 == 0) '{' else if (i % 7 == 1) '0' else if (i % 7 == 2) ':' else if (i % 7 == 3) '\u0003' else if (i % 7 == 4) '\u0018' else if (i % 7 == 5) '!' else 'u').toInt()
        this[i] = (this[i].toInt() xor (key xor xor)).toChar()
    }

    return String(this).intern()
}
