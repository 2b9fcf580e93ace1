/*
 * Fetches one named artifact over HTTP, parses it into a document, and hands the document's single
 * feed item to the observers when a registered handler matches it. Control passes from
 * HttpClient.fetch to a status check, then ArchiveReader parsing, an item count check and the
 * handler scan. Most failure paths post a message through the scheduler of urlHandler and return
 * early. The progress object begun before fetching is notified in a finally block, so it fires on
 * every exit, including thrown exceptions.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

class ArtifactDownloader(private val urlHandler: UrlHandler, private val artifactName: String): Function0<kotlin.Unit> {
    override fun invoke() {
        download()
    }

    fun download() {
        val debug = InstalledTool.isRelease()
        val hc = HttpClient(urlHandler.`transportOf`)
        val progress = urlHandler.`progressOf`.beginDownload(strings[0], DownloadState.`INFERIOR`, true)
        try {
            val result = hc.fetch(artifactName, null, 1048576L, progress)
            val status = result.first
            val res = result.second
            // ConnectionError ends the download with no message. StreamError becomes an
            // IllegalStateException. ProgressError is passed to ZVk.Zd.Zb and posted to the
            // scheduler. Any other status falls through.
            when (status) {
                is ConnectionError -> return
                is StreamError -> throw IllegalStateException(strings[7] + status)
                is ProgressError -> {
                    ZVk.Zd.Zb(strings[10] + artifactName + status.error)
                    urlHandler.`schedulerOf`.post(strings[14] + status.error)
                    return
                }
            }
            // Any status that reaches here is cast to HttpResponseInfo. A different type would
            // throw ClassCastException, and the finally block still runs.
            ZVk.Zd.Za(strings[11] + artifactName + strings[9] + (status as HttpResponseInfo).lastModified)
            var df: DocumentFile
            // Catching Throwable turns any parse failure, errors included, into a posted message
            // and a normal return rather than an exception.
            try {
                df = ArchiveReader(urlHandler.`settingsOf`).parse(artifactName, res)
            } catch (e: Throwable) {
                ZVk.Zd.Zb(strings[12] + artifactName + ' ' + e.message)
                urlHandler.`schedulerOf`.post(strings[2] + e.message)
                return
            }
            val feed = df.`feedItems`
            val size = feed.size
            ZVk.Zd.Zd(strings[5] + size + strings[1] + artifactName)
            run loop@{
                for (feedItem in feed) {
                    ZVk.Zd.Za(feedItem.`describe`)
                    // When the flag is true, only the first item is described, and the closing
                    // message below is skipped because return@loop leaves the whole run block.
                    if (debug) return@loop
                }
                ZVk.Zd.Za(strings[13] + artifactName)
            }
            // An empty feed and a feed of two or more items both stop here. Only a feed of exactly
            // one item reaches the handler scan.
            if (size != 1) {
                ZVk.Zd.Zb(strings[6])
                urlHandler.`schedulerOf`.post(strings[4])
                return
            }
            val item = feed.first()
            val handlers = urlHandler.`handlersOf`
            // The first handler whose matches returns true wins. The item goes to the observers,
            // not to that handler, and the scan ends.
            for (handler in handlers) {
                if (debug) return
                if (handler.matches(item)) {
                    ZVk.Zd.Zd(strings[8] + item.`describe`)
                    urlHandler.`observersOf`.dispatch(item)
                    return
                }
            }
            // Reached only when no handler matched, so the serialized item is passed out and a
            // message is posted.
            ZVk.Zd.Zb(strings[15] + item.`serialize`)
            urlHandler.`schedulerOf`.post(strings[3])
        } finally {
            progress.notifyChanged()
        }
    }
    companion object {
        // Decodes two length-prefixed string tables, each with its own key.
        private val strings = run {
            val ci = arrayOfNulls<String>(16)
            var si = 0
            var s = ""
            var c = 9
            var key = 120
            var ci0 = -1
            while (true) {
                ci0++
                ci[si++] = s.substring(ci0, ci0 + c).toCharArray().let { chars ->
                    if (chars.size < 2) { chars[0] = (chars[0].code xor 125).toChar() }
                    for (ci in chars.indices) {
                        chars[ci] = (chars[ci].code xor (key xor when(ci % 7) { 0 -> 23; 1 -> 78; 2 -> 81; 3 -> 72; 4 -> 23; 5 -> 116; else -> 125 })).toChar()
                    }
                    String(chars)
                }.intern()
                ci0 += c
                if (ci0 < s.length) {
                    c = s[ci0].code
                } else if (key == 120) {
                    s = ""
                    c = 37
                    key = 50
                    ci0 = -1
                } else {
                    break
                }
            }
            // requireNoNulls throws IllegalArgumentException unless the two passes together filled
            // all 16 slots.
            ci.requireNoNulls()
        }
    }
}
