/*
 * Reacts to an update reason by flushing the event logger and then sending channel-state projects
 * or apps to it. For a user request, it also shows a localized summary through the download
 * manager. The channel state is read once, before the flush, and every branch uses that same
 * snapshot. A build mask of zero adds extra sends for local-feed and user-request reasons. Every
 * reason, including those with no branch, ends by dispatching the installed item to the update
 * state.
 */
package com.jetbrains.toolbox

// The string table is stored in two encoded segments, each decoded with its own key.
private val strings: Array<String?> = run {
    val decoded = arrayOfNulls<String>(7)
    var index = 0
    var encoded = ""
    var length = encoded.length
    var chunk = '\n'.code
    var pos = -1
    var key = 44
    var secondSegment = false
    while (true) {
        pos++
        decoded[index++] = decryptString(key, toXorCharArray(encoded.substring(pos, pos + chunk)))
        pos += chunk
        if (pos < length) {
            chunk = encoded[pos].code
            continue
        }
        if (secondSegment) break
        secondSegment = true
        encoded = ""
        length = encoded.length
        chunk = '2'.code
        pos = -1
        key = 96
    }
    decoded
}

private fun toXorCharArray(encoded: String): CharArray {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 33).toChar()
        return chars
    } else return chars
}

private fun decryptString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 85
            1 -> 106
            2 -> 66
            3 -> 120
            4 -> 61
            5 -> 13
            else -> 33
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

suspend fun handleUpdateReason(
    manager: ApplicationManager,
    reason: UpdateReason,
) {
    val flag: Int = BuildFlags.mask
    val channelState = getApplicationRegistry(manager).getChannelState()
    getEventLogger(manager).flush()
    when (reason) {
        UpdateReason.PROJECTS_DETECTED -> {
            getEventLogger(manager).sendProjectEntries(channelState.getProjects())
        }
        UpdateReason.LOCAL_FEED_UPDATED -> {
            getEventLogger(manager).sendLocalEntries(channelState.getApps())
            // With a mask of zero, a local feed update also sends project entries, just as
            // PROJECTS_DETECTED does.
            if (flag == 0) {
                getEventLogger(manager).sendProjectEntries(channelState.getProjects())
            }
        }
        UpdateReason.USER_REQUEST -> {
            val updates = channelState.countApps()
            // A positive app count picks the plural-aware message and passes it the count.
            // Otherwise, the pending message is used only when apps exist and the notification
            // center has pending items. In every other case the fallback message is shown.
            val message = if (updates > 0) {
                getI18n().trn(strings[6], strings[2], updates.toLong(), updates)
            } else if (channelState.getApps().isNotEmpty() && getNotificationCenter(manager).hasPending()) {
                getI18n().tr(strings[5])
            } else {
                getI18n().tr(strings[1])
            }

            getDownloadManager(manager).showMessage(message)
            // With a mask of zero, a user request also sends both local and project entries after
            // the message is shown.
            if (flag == 0) {
                getEventLogger(manager).sendLocalEntries(channelState.getApps())
                getEventLogger(manager).sendProjectEntries(channelState.getProjects())
            }
        }
        else -> {}
    }
    getUpdateState(manager).dispatch(manager.getInstalledItem())
}
