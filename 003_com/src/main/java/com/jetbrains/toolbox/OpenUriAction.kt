/*
 * Handles one URL: it logs the URL, parses it, reads two query parameters, and resolves a key and
 * build through the ActionManager. The install itself runs later inside TaskRunner.launch, using
 * either the title of a build found in the store or the raw URL. Each outcome is sent to
 * manager.analytics with a success flag, and failures also go to manager.errorReporter. The log
 * and message texts come from two companion tables that are decoded once, when the class
 * initializes.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.a.W7

internal class OpenUriAction(private val manager: ActionManager, private val url: String) : () -> Unit {
    override
    fun
    invoke() =
        openUri()

    fun openUri() {
        W7.i.b("${strings[13]}$url")

        // The URL is trimmed before parsing. A parse failure is logged and reported, then ends the
        // call without any analytics event.
        val uri = try {
            URI(url.trim())
        } catch (e: Throwable) {
            W7.i.b(e, "${strings[12]}$url${strings[10]}")
            manager.errorReporter.report("${strings[0]}$url")
            return
        }

        val params = FileUtils.parseQuery(uri)
        val rawVersion = params[strings[7]]
        // If the version parameter is missing, classify receives an empty string and vt stays
        // null, so the store is not searched.
        val app = FileUtils.classify(rawVersion ?: "")
        val vt = if (rawVersion != null) {
            manager.storeProvider.findBuild(AppVersion(rawVersion))
        } else {
            null
        }
        val mode = params[strings[4]]
        // When the mode parameter is present, track is strings[6] and action is null. Otherwise
        // action depends on whether a stored build was found.
        val (track, action) = mode?.let {
            Pair(strings[6], null)
        } ?: Pair(strings[2], if (vt != null) strings[9] else strings[1])
        // This is the last failure point before launch. Because no build id exists yet, the
        // failure is tracked under strings[8].
        val (key, version) = try {
            val keyString = ActionManager.prepareKey(url)
            val build = manager.resolveVersion(url, keyString, mode)
            Pair(build.settings.getId(), build)
        } catch (e: Throwable) {
            W7.i.c(e, "${strings[11]}$url ${e.message}")
            manager.analytics.track(strings[8], track, app, action, false)
            manager.errorReporter.report("${strings[14]}$url${strings[3]}${e.message}")
            return
        }
        // openUri returns before this block finishes, so install errors are handled in the catch
        // below and never reach the caller.
        TaskRunner.launch {
            try {
                val installer = manager.installers.resolveInstall(version)
                if (vt != null) {
                    installer.runPath(vt.getTitle())
                    manager.analytics.track(key, track, app, action, true)
                } else {
                    // A version parameter that classify mapped to no app aborts through
                    // throwWrapped and lands in the catch.
                    if (rawVersion != null && app == null) {
                        ErrorReporter.throwWrapped(installStrings[1])
                    }
                    installer.runFile(url)
                    manager.analytics.track(key, track, app, action, true)
                }

                W7.i.b("${installStrings[3]}$url")
            } catch (e: Throwable) {
                W7.i.c(installStrings[0] + url + installStrings[5] + e.message)
                manager.errorReporter.report("${installStrings[4]}${version.settings.getKey()}${installStrings[2]}${e.message}")
                manager.analytics.track(key, track, app, action, false)
            }
        }
    }

    companion object {
        private val uriMasks = intArrayOf(1, 98, 117, 100, 16, 101, 107)
        private val installMasks = intArrayOf(73, 88, 32, 16, 15, 92, 92)

        /**
         * Two unpack calls fill one list in order, so the chunks of the second call follow those
         * of the first in the indices.
         */
        private val strings: Array<String> = ArrayList<String>(15).also {
            unpack("", '#', 65, 0x6b, uriMasks, it)
            unpack("", '\u0015', 66, 0x6b, uriMasks, it)
        }.toTypedArray()

        private val installStrings: Array<String> = ArrayList<String>(6).also {
            unpack("", '\u001c', 72, 0x5c, installMasks, it)
            unpack("", '\r', 50, 0x5c, installMasks, it)
        }.toTypedArray()

        // Splits a packed table into length-prefixed chunks and decodes each one
        private fun unpack(source: String, firstLength: Char, key: Int, singleMask: Int, masks: IntArray, into: MutableList<String>) {
            var length = firstLength.toInt()
            var offset = 0
            while (true) {
                // The chunk at offsets offset to offset+length is decoded and appended. The
                // character right after it holds the next chunk's length.
                into += decode(key, toChars(source.substring(offset, offset + length), singleMask), masks)
                offset += length
                if (offset >= source.length) {
                    break
                }
                length = source[offset].toInt()
                offset++
            }
        }

        private fun toChars(source: String, singleMask: Int): CharArray {
            val chars = source.toCharArray()
            // Only chunks of a single character get this extra XOR with singleMask before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor singleMask).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray, masks: IntArray): String {
            for (index in chars.indices) {
                // The mask index wraps every seven characters; for example, index 9 uses masks[2]
                // because 9 % 7 = 2.
                chars[index] = (chars[index].toInt() xor (key xor masks[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
