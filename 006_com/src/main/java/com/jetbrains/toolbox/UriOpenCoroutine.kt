/*
 * Handles an incoming link for UpdateManager: it parses the URI, reads query parameters to choose
 * a project reference and a protocol label, and resolves the item that should handle the link. It
 * then passes the project path and/or the link to that item's launcher. Outcomes after resolution
 * are reported through installer.record with a success flag, and failures the user should see go
 * through i18n.tr and catalog.notify.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.UrlRequest
import java.net.URI
import org.tinylog.kotlin.Logger

private val strings: Array<String> = buildStrings()

internal suspend fun UpdateManager.openUri(link: String) {
    // While an update is due, the link is only logged and dropped, and nothing is recorded.
    if (isUpdateDue) {
        Logger.b(strings[2] + link)
        return
    }
    Logger.info(strings[26] + link)
    // The link is trimmed before parsing. A parse error notifies the user and returns without
    // recording.
    val uri = try {
        URI(link.trim())
    } catch (e: Throwable) {
        Logger.b(e, strings[12] + link + strings[23])
        val text = i18n.tr(strings[5], link)
        catalog.notify(text)
        return
    }
    val queryMap = FileUtils2.parseQuery(uri)
    val queryValue = queryMap[strings[17]]
    val safeValue = queryValue ?: ""
    val query = FileUtils2.detectSource(safeValue)
    // The fetch runs only when the query parameter exists; without it, projectRef stays null and
    // detectSource gets an empty string.
    val projectRef = if (queryValue != null) {
        networkMonitor.fetch(UrlRequest(queryValue))
    } else {
        null
    }
    val projectName = queryMap[strings[11]]
    // An explicit project name selects the first label with no suffix; otherwise the suffix
    // reflects whether the fetch returned a project reference.
    val pair = if (projectName != null) {
        Pair(strings[0], null)
    } else {
        val suffix = if (projectRef != null) strings[15] else strings[19]
        Pair(strings[6], suffix)
    }
    val protocolName = pair.first
    val remoteSuffix = pair.second
    val (projectInfo, installedItem) = try {
        val environment = UpdateManager.buildEnvironment(link)
        val resolved = resolveItem(link, environment, projectName ?: projectRef?.getName())
        Pair(resolved.baseItem.key(), resolved)
    } catch (e: Throwable) {
        Logger.c(e, strings[10] + link + ' ' + e.message)
        // A failed resolution is recorded as unsuccessful before the user is notified.
        installer.record(strings[13], protocolName, query, remoteSuffix, false)
        val text = i18n.tr(strings[1], link, e.message)
        catalog.notify(text)
        return
    }
    val errorMessage = UpdateManager.decodeChars(link)
    if (errorMessage == strings[14]) {
        Logger.info(strings[22])
        return
    }
    val stringTable = DebugFlags.stringTable
    val tableRef = stringTable
    try {
        val launcher = policy.launcherFor(installedItem)
        // When there is a project reference and the table is null, the labelled return skips
        // openUrl. Otherwise a success is recorded for each target opened, which can be two
        // records.
        run open@{
            if (projectRef != null) {
                launcher.openProject(projectRef.getPath())
                installer.record(projectInfo, protocolName, query, remoteSuffix, true)
                // with a non-null table the link is opened as well
                if (tableRef == null) return@open
            }
            if (queryValue != null && query == null) {
                Dialogs.showError(strings[20])
            }
            launcher.openUrl(link)
            installer.record(projectInfo, protocolName, query, remoteSuffix, true)
        }
        Logger.info(strings[16] + link)
        return
    } catch (e: Throwable) {
        Logger.b(strings[3] + link + strings[7] + e.message)
        val text = i18n.tr(strings[24], installedItem.baseItem.name(), e.message)
        catalog.notify(text)
    }
    // Reached only through the catch, because the success path returns above.
    installer.record(projectInfo, protocolName, query, remoteSuffix, false)
}

// Decodes the two packed segments, each with its own key.
private fun buildStrings(): Array<String> {
    val table = Array(27) { "" }
    var index = 0
    var packed = ""
    var length = "".length
    var chunkLength = '\b'
    var offset = -1
    // After the first segment runs out, the state is reset with key 109. Reaching the end again
    // while the key is 109 ends the loop.
    var key = 87
    while (true) {
        offset++
        val chars = packed.substring(offset, offset + chunkLength.code).toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 114).toChar()
        }
        val charCount = chars.size
        var pos = 0
        while (pos < charCount) {
            val current = chars[pos]
            val mask = when (pos % 7) {
                0 -> 97
                1 -> 97
                2 -> 26
                3 -> 85
                4 -> 62
                5 -> 57
                else -> 114
            }
            chars[pos] = (current.code xor (key xor mask)).toChar()
            pos++
        }
        table[index] = java.lang.String(chars).intern()
        index++
        offset += chunkLength.code
        if (offset < length) {
            chunkLength = packed[offset]
            continue
        }
        if (key == 109) {
            break
        }
        packed = ""
        length = "".length
        chunkLength = '/'
        offset = -1
        key = 109
    }
    return table
}
