/*
 * Fetches the document at url and, if it holds exactly one feed item that some provider accepts,
 * adds that item to deepLinkHandler.cache. A registration made with Priority.INFERIOR stays active
 * for the whole download and parse, and the finally block removes it on every exit. Each failure
 * path logs and shows a message through deepLinkHandler.environment. The one exception is an
 * unavailable result, which throws. All text comes from a 16-slot table that the companion decodes
 * from two blocks with different keys.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

class DownloadInstallTask(private val deepLinkHandler: DeepLinkHandler, private val url: String) : () -> Unit {

    companion object {
        private val messages: Array<String>

        private fun unmask(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // The character of a one-character chunk is xored with the code of 'f'. Longer
                // chunks are left as they are.
                cs[0] = (cs[0].code xor 'f'.code).toChar()
            }
            return cs
        }

        // Decodes one entry of the string table with the given key
        private fun decode(key: Int, cs: CharArray): String {
            var index = 0
            while (index < cs.size) {
                val ch = cs[index]
                val salt = when (index % 7) {
                    0 -> '\u0015'
                    1 -> 'j'
                    2 -> '\n'
                    3 -> 'l'
                    4 -> 'n'
                    5 -> '\\'
                    else -> 'f'
                }
                cs[index] = (ch.code xor (key xor salt.code)).toChar()
                index++
            }
            return String(cs).intern()
        }

        init {
            val ss = Array(16) { "" }
            var i = 0
            var s = ""
            var length = s.length
            var chunk = 26
            var pos = -1
            var key = 91
            var secondPart = false
            while (true) {
                pos++
                ss[i++] = decode(key, unmask(s.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = s[pos].code
                    continue
                }
                // The first time the first block runs out, the loop switches to the second block.
                // The second time, it exits.
                if (secondPart) {
                    break
                }
                // the remaining entries are stored in a second block with another key
                s = ""
                length = s.length
                chunk = 29
                pos = -1
                key = 97
                secondPart = true
            }
            messages = ss
        }
    }

    override fun invoke() {

        val sharedValues = AppContext.sharedValues

        val source = HttpFetcher(deepLinkHandler.store)
        val registry = deepLinkHandler.registry.register(messages[3], Priority.INFERIOR, true)
        try {
            val triple = source.fetch(url, null, 1048576L, registry)
            val downloadResult = triple.first
            val byteArray = triple.second
            // Each result type is handled separately. A skipped download does nothing and falls
            // through to the finally block.
            when (downloadResult) {
                is DownloadSkipped -> {
                }

                is DownloadUnavailable -> throw IllegalStateException(messages[11] + downloadResult)
                is DownloadError -> {
                    W9.i.c(messages[9] + url + downloadResult.error)
                    deepLinkHandler.environment.showMessage(messages[1] + downloadResult.error)
                }

                else -> {
                    // Any result not matched above is cast to DownloadMetadata, and the cast
                    // throws if it has another type.
                    downloadResult as DownloadMetadata
                    W9.i.a(messages[2] + url + messages[4] + downloadResult.lastModified)
                    // A parse failure is caught here, logged with the url and shown to the user.
                    // The return still runs the finally block, so the registration is removed.
                    val bundle = try {
                        PatchBundleParser(deepLinkHandler.settings).parse(url, byteArray)
                    } catch (e: Throwable) {
                        W9.i.c(messages[5] + url + ' ' + e.message)
                        deepLinkHandler.environment.showMessage(messages[12] + e.message)
                        return
                    }
                    val items = bundle.feedItems
                    val count = items.size
                    W9.i.b(messages[6] + count + messages[7] + url)

                    // Every parsed item is logged. If AppContext.sharedValues is null, only the
                    // first one is.
                    for (artifact in bundle.feedItems) {
                        W9.i.a(artifact.describe())
                        if (sharedValues == null) {
                            break
                        }
                    }

                    W9.i.a(messages[15] + url)
                    // The bundle must hold exactly one item. Zero items, or two or more, get an
                    // explanatory message and nothing is cached.
                    if (count != 1) {
                        W9.i.c(messages[8])
                        deepLinkHandler.environment.showMessage(messages[10])
                        return
                    }

                    val item = bundle.feedItems.first()

                    for (provider in deepLinkHandler.providers) {
                        if (provider.matches(item)) {
                            W9.i.b(messages[13] + item.describe())
                            // A matching provider does not handle the item here. The item is only
                            // added to the cache, and the search stops.
                            deepLinkHandler.cache.add(item)
                            return
                        }
                        if (sharedValues == null) {
                            break
                        }
                    }

                    // This is reached only when no provider tried matched the single item.
                    W9.i.c(messages[0] + item.sign())
                    deepLinkHandler.environment.showMessage(messages[14])
                }
            }
        } finally {
            registry.unregister()
        }
    }
}
