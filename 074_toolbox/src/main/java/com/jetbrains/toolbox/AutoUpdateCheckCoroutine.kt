/*
 * Sends an update trigger either to an immediate check or to a deferred refresh. With a pending
 * update and updates enabled, a user request or window-shown reason checks for updates when
 * condition allows, while other reasons schedule a refresh and return. After that, each app entry
 * with an update gets a progress-tracked refresh for those two reasons, or ends the call with a
 * scheduled refresh.
 */
package com.jetbrains.toolbox

suspend fun UpdateScheduler.autoUpdateCheck(reason: UpdateReason) {
    val connectionParams = connectionMonitor.hasPendingUpdate()

    if (connectionParams && settingsManager.current().updateSettings().isEnabled()) {
        when {
            reason == UpdateReason.USER_REQUEST ||
            reason == UpdateReason.WINDOW_SHOWN -> {
                if (condition.invoke()) {
                    connectionMonitor.checkForUpdates(true)
                }
            }
            else -> {
                callScheduleRefresh()
                return
            }
        }
    }

    val model = notifier.model()
    val localEntries = model.getApps()

    // Reason never changes in this loop, so the first entry with an update decides. Either every
    // updated entry gets its own refresh task, or one refresh is scheduled and the call ends.
    for (entry in localEntries) {
        if (entry.hasUpdate()) {
            when {
                reason == UpdateReason.USER_REQUEST ||
                reason == UpdateReason.WINDOW_SHOWN -> {
                    val label = getI18n().tr(strings[1])
                    val progress = store.startTask(label, ProgressState.NORMAL)
                    refreshItems(model, progress)
                    // Completed only after refreshItems returns, so the task spans the whole
                    // refresh.
                    progress.complete()
                }
                else -> {
                    callScheduleRefresh()
                    return
                }
            }
        }
    }
}

/**
 * Built once at file load; index 1 supplies the progress label.
 */
private val strings = decodeStrings()

private fun toXorChars(s: String): CharArray {
    val c = s.toCharArray()
    if (c.size < 2) {
        // Only one-character segments get this extra XOR with 116.
        c[0] = (c[0].code xor 116).toChar()
    }

    return c
}

private fun decryptString(i: Int, c: CharArray): String {
    for (k in c.indices) {
        val constant = when (k % 7) {
            0 -> 79
            1 -> 25
            2 -> 63
            3 -> 19
            4 -> 104
            5 -> 63
            else -> 116
        }
        // XORs each char with key xor a constant that repeats every 7 positions; with key 117 at k
        // = 1 the mask is 117 xor 25 = 108.
        c[k] = (c[k].code xor (i xor constant)).toChar()
    }
    return String(c).intern()
}

// Decodes the encrypted string table: two length-prefixed blocks, each with its own key
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(4)
    var encryptedData = ""
    var length = encryptedData.length
    var segmentLength = 47
    var index = -1
    var resultIndex = 0
    var key = 117
    var lastBlock = false

    while (true) {
        index++
        val nextSegment = encryptedData.substring(index, index + segmentLength)
        result[resultIndex++] = decryptString(key, toXorChars(nextSegment))

        index += segmentLength
        if (index < length) {
            // The char after each segment gives the next segment's length.
            segmentLength = encryptedData[index].code
            continue
        }
        if (lastBlock) {
            break
        }

        encryptedData = ""
        length = encryptedData.length
        segmentLength = 10
        index = -1
        key = 22
        lastBlock = true
    }

    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}
