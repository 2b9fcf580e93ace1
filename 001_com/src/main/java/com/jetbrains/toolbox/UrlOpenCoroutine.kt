/*
 * Opens a URL handed to the update manager, routing it to a known project or to the tool built
 * from the URL. The URL is trimmed and parsed, its query is read for a remote repository and a
 * project, and an event with an optional action is picked from those. Messages come from a table
 * decoded once at load by `decodeSegment` and `decodeChunk`. Each exit after the tool is built
 * records a success or failure with the install tracker, and the user gets a warning on each
 * failure path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.VcsRepository
import java.net.URI
import org.tinylog.kotlin.Logger

// Message table, decoded once from its encoded form.
private val strings: Array<String> = run {
    // The capacity of 27 covers indexes 0 to 26, the highest read by `openUrl`.
    val decoded = ArrayList<String>(27)
    // Segments are appended in order, so the second segment's indexes continue after the first's.
    decodeSegment("", 7, 108, decoded)
    decodeSegment("", 42, 30, decoded)
    decoded.toTypedArray()
}

// Each entry is preceded by its length; the first length is given by the caller.
private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
    var length = firstLength
    // Starts at -1 because each pass increments first, which skips the length character stored
    // before every entry except the first.
    var position = -1
    while (true) {
        position++
        out += decodeChunk(key, data.substring(position, position + length))
        position += length
        if (position >= data.length) {
            break
        }
        // The code of this character is the length of the next entry.
        length = data[position].code
    }
}

private fun decodeChunk(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        // A one-character chunk gets an extra xor with 8 before the main loop.
        chars[0] = (chars[0].code xor 8).toChar()
    }
    for (index in chars.indices) {
        // Masks repeat every seven characters. For example, index 9 gives 9 % 7 = 2, so the mask
        // is 14, and with key 108 the character is xored with 108 xor 14 = 98.
        val mask = when (index % 7) {
            0 -> 47
            1 -> 22
            2 -> 14
            3 -> 68
            4 -> 114
            5 -> 35
            else -> 8
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded entries share one instance.
    return String(chars).intern()
}

internal suspend fun UpdateManager.openUrl(urlString: String) {
    // While an update is due the URL is only logged, and nothing is tracked or opened.
    if (UpdateManager.isUpdateDueOf(this)) {
        Logger.b("${strings[21]}$urlString")
        return
    }
    Logger.info("${strings[5]}$urlString")
    // A malformed URI produces a warning and returns before anything is tracked.
    val url = try { URI(urlString.trim()) }
              catch (t: Throwable) {// no valid url
                  Logger.b(t, "${strings[6]}$urlString${strings[11]}")
                  // if it is constructed wrong, we can give some warning to the user here.
                  UpdateManager.getEventSource(this).warn(getI18n().tr(strings[19], urlString))
                  return
              }
    val query = FileUtils2.parseQuery(url)
    val remoteUrl = query[strings[10]]
    val protocol = FileUtils2.detectUrlScheme(remoteUrl ?: "")
    // A known project is looked up only when the query names a remote repository.
    val existingProject: ToolboxItem? =
        if (remoteUrl != null) UpdateManager.getNotifier(this).findProject(VcsRepository(remoteUrl)) else null
    val project = query[strings[20]]
    // If a project parameter is present, the event has no action; otherwise the action depends on
    // whether the repository is already known.
    val (event, action) = if (project != null) strings[15] to null else strings[0] to
                          if (existingProject != null) strings[9] else strings[8]

    val (host, local) = try {
        val pathInfo = UpdateManager.buildPathMap(urlString)
        val tool = this.applyCustomName(urlString, pathInfo, project ?: existingProject?.projectName())
        tool.descriptor().hostName() to tool
    }
    catch (t: Throwable) {
        Logger.c(t, "${strings[1]}$urlString ${t.message}")
        // No host is known yet, so a fixed table entry is tracked in its place.
        UpdateManager.getInstallTracker(this).track(strings[12], event, protocol, action, false)
        UpdateManager.getEventSource(this).warn(getI18n().tr(strings[26], urlString, t.message))
        return
    }
    val command = UpdateManager.toXorChars(urlString)
    // A URL matching this fixed entry is logged and then ignored.
    if (command == strings[18]) {
        Logger.info(strings[2])
        return
    }
    try {
        val settings = UpdateManager.getSettingsProvider(this).forTool(local)
        // reuse a known project, reject an unrecognised scheme, otherwise hand the url over
        when {
            existingProject != null -> {
                settings.openProject(existingProject.path())
                UpdateManager.getInstallTracker(this).track(host, event, protocol, action, true)
            }
            // A remote URL whose scheme was not detected throws here, so the catch below records a
            // failure.
            remoteUrl != null && protocol == null -> throwWithCause(strings[25])
            else -> {
                settings.handleUrl(urlString)
                UpdateManager.getInstallTracker(this).track(host, event, protocol, action, true)
            }
        }
        Logger.info("${strings[4]}$urlString")
    }
    catch (t: Throwable) {
        Logger.b("${strings[13]}$urlString${strings[22]}${t.message}")
        UpdateManager.getEventSource(this).warn(getI18n().tr(strings[16], local.descriptor().displayName(), t.message))
        UpdateManager.getInstallTracker(this).track(host, event, protocol, action, false)
    }
}
