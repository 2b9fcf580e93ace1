/*
 * Handles one incoming URI and opens it in a tool. Unless the router reports auto-update as
 * enabled, it parses the text, reads a remote URL and a project name from the query, and looks up
 * a known project by that remote. It then renames a tool item through the router and has that
 * item's launcher open either the known project's path or the raw URI. Each failing stage logs,
 * notifies the event bus with a translated message, and returns. The error reporter records
 * success or failure using the same event, protocol and action values. Log and message texts come
 * from a table that the companion object decodes once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.GitRemote
import java.net.URI
import org.tinylog.kotlin.Logger

class OpenUriJob (
    private val router: LinkRouter,
    private val uriText: String,
) {
    suspend fun run() {
        // Returns before any parsing, so nothing is sent to the error reporter.
        if (LinkRouter.isAutoUpdateEnabled(router)) {
            Logger.b("${strings[16]}$uriText")
            return
        }

        Logger.info("${strings[23]}$uriText")
        // Surrounding whitespace is trimmed before parsing. A malformed URI only triggers a
        // notification, with no reporter event, because event and protocol are not yet known.
        val url = try{
            URI(uriText.trim())
        } catch (t: Throwable) {
            Logger.b(t, "${strings[24]}$uriText${strings[18]}")
            LinkRouter.getEventBus(router).notify(getI18n().tr(strings[6], uriText))
            return
        }

        val query = FileUtils.parseQuery(url)
        val remoteUrl = query[strings[19]]
        // An absent remote URL is passed as an empty string for protocol detection.
        val protocol = FileUtils.detectProtocol(remoteUrl ?: "")


        val existingProject = if (remoteUrl != null) LinkRouter.getConfigSource(router).findProjectByRemote(GitRemote(remoteUrl)) else null
        val project = query[strings[25]]
        // A project name in the query selects one event with a null action. Without one, the
        // action depends on whether a matching project was found.
        val (event, action) = if (project != null) strings[7] to null else strings[14] to (if (existingProject != null) strings[12] else strings[21])

        val (host, local) = try {
            val tag = LinkRouter.buildPathMap(uriText)
            // The query's project name wins over the found project's name.
            val name = project ?: existingProject?.name
            val item = router.rename(uriText, tag, name)
            item.baseItem.keyName to item
        } catch (t: Throwable) {
            Logger.c(t, "${strings[3]}$uriText ${t.message}")
            LinkRouter.getErrorReporter(router).logEvent(strings[5], event, protocol, action, false)
            LinkRouter.getEventBus(router).notify(getI18n().tr(strings[4], uriText, t.message))
            return
        }

        // This check runs after the rename, so the item is renamed even when this command ends the
        // run early without a reporter event.
        val command = LinkRouter.resolvePath(uriText)
        if(command == strings[10]) {
            Logger.info(strings[15])
            return
        }

        try {
            val launcher = LinkRouter.getDownloader(router).launcherFor(local)
            // A known project is opened by its stored path rather than by the URI.
            if (existingProject != null) {
                launcher.openProject(existingProject.path)
                LinkRouter.getErrorReporter(router).logEvent(host, event, protocol, action, true)
            } else {
                if (remoteUrl != null && protocol == null) {
                    ErrorLogger.log(strings[9])
                }
                launcher.openUrl(uriText)
                LinkRouter.getErrorReporter(router).logEvent(host, event, protocol, action, true)
            }

            Logger.info("${strings[20]}$uriText")
        } catch (t: Throwable) {
            Logger.b("${strings[17]}$uriText${strings[8]}${t.message}")
            LinkRouter.getEventBus(router).notify(getI18n().tr(strings[26], local.baseItem.installPath, t.message))
            LinkRouter.getErrorReporter(router).logEvent(host, event, protocol, action, false)
        }
    }

    companion object {
        private val strings = decodeStrings()

        // Decodes the string table from its length-prefixed segments, each with its own key.
        private fun decodeStrings(): Array<String> {
            // The 27 slots are filled in segment order, and count carries across segments.
            val result = Array(27) { "" }
            var count = 0
            // Each segment: (encoded data, length of its first entry, key)
            for ((data, firstLength, key) in listOf(Triple("", 47, 39), Triple("", 7, 26))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    result[count++] = decode(key, data.substring(pos, pos + length))
                    pos += length
                    if (pos >= data.length) break
                    // After each entry, the next char's code gives the following entry's length,
                    // and that char is skipped.
                    length = data[pos].code
                    pos++
                }
            }
            return result
        }

        /**
         * Each char is xored with the key combined with a mask chosen by its index modulo 7, and
         * the result is interned.
         */
        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 105
                    1 -> 13
                    2 -> 13
                    3 -> 33
                    4 -> 33
                    5 -> 17
                    else -> 80
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
