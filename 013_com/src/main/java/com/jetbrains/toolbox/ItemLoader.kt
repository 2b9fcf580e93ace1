/*
 * Downloads one page per configured path and merges them into a single UpdateFeed, reporting
 * progress through a DownloadTask. collectItems creates the task and an HttpClient, builds a flow
 * that fetches each path through PageFetchLambda, collects the results into a map keyed by string,
 * and then flattens every page's patch items and feed items. The collected map is kept in pages so
 * getPages can hand it to code outside the class.
 */
package com.jetbrains.toolbox

import Zc.Zb.Zb.ZCT
import Zc.Zb.Zb.Zj9
import Zc.Zb.Ze_

class ItemLoader(
    val source: CertChainVerifier,
    private val paths: List<String>,
    private val config: SettingsStore2,
    private val store: Environment
) {
    /**
     * Replaced only after a full collection succeeds, so a failed run leaves the previous pages in
     * place.
     */
    private var pages: Map<String, ArtifactRef> = emptyMap()

    suspend fun collectItems(
        indeterminate: Boolean
    ): UpdateFeed {
        val httpClient = HttpClient(config)
        // The flag only selects the DownloadStatus the task starts with.
        val status = if (indeterminate) {
            DownloadStatus.INDETERMINATE
        } else {
            DownloadStatus.INFERIOR
        }
        val task: DownloadTask = store.createTask(strings[6], status)
        // Shared with every page fetch; only its successful flag is read here, to decide whether
        // to rename the task.
        val result = Result2()
        val feed = try {
            val map = mutableMapOf<String, ArtifactRef>()
            val flow = Zj9.Za(buildPageFlow(task, httpClient, result), Ze_.Za())
            val collector = MapCollector<ArtifactRef>(map)
            flow.Za(collector)
            pages = map
            // Items are concatenated page by page in the map's insertion order, and duplicates
            // across pages are kept.
            val patchItems = pages.flatMap { (_, value) -> value.type.patchItems.toList() }
            val feedItems = pages.flatMap { (_, value) -> value.type.feedItems.toList() }
            UpdateFeed(patchItems, feedItems)
        } catch (e: Throwable) {
            if (!result.successful) {
                task.setName(strings[2])
            }
            task.notifyChanged()
            throw e
        }
        // Same rename rule as the failure path but with a different table entry; notifyChanged
        // runs on both paths.
        if (!result.successful) {
            task.setName(strings[4])
        }
        task.notifyChanged()
        return feed
    }

    private fun buildPageFlow(task: DownloadTask, httpClient: HttpClient, result: Result2): ZCT<ArtifactRef> {
        val items = paths
        // The lambda maps each path to the flow that fetchPage returns.
        return Zj9.Za(Zj9.Za(items)) { path -> fetchPage(path, task, httpClient, result) }
    }

    private suspend fun fetchPage(path: String, task: DownloadTask, httpClient: HttpClient, result: Result2): ZCT<ArtifactRef> {
        return Zj9.Za(PageFetchLambda(this, path, httpClient, task, result))
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun getPages(loader: ItemLoader): Map<String, ArtifactRef> {
            return loader.pages
        }

        // Builds the table of encoded strings used by this class.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Entries are read as a length char followed by that many chars; the first source is
            // decoded with key 61, and once it runs out the loop switches to a second source and
            // key 118.
            val ss = arrayOfNulls<String>(8)
            var i = 0
            var s = ""
            var length = "".length
            var c = '\n'
            var i1 = -1
            while (true) {
                var i2 = 61
                i1++
                var s1 = s.substring(i1, i1 + c.code)
                var i3 = -1
                while (true) {
                    val s2 = xorDecode(i2, toXorChars(s1))
                    if (i3 == 0) {
                        ss[i++] = s2
                        i1 += c.code
                        if (i1 < length) {
                            c = s[i1]
                        } else {
                            return ss as Array<String>
                        }
                    } else {
                        ss[i++] = s2
                        i1 += c.code
                        if (i1 < length) {
                            c = s[i1]
                            break
                        }
                        s = ""
                        length = "".length
                        c = '\t'
                        i1 = -1
                    }
                    i2 = 118
                    i1++
                    s1 = s.substring(i1, i1 + c.code)
                    i3 = 0
                }
            }
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x70).toChar()
            }
            return cs
        }

        private fun xorDecode(i: Int, cs: CharArray): String {
            val length = cs.size
            var i2 = 0
            while (i2 < length) {
                val i7 = when (i2 % 7) {
                    0 -> 77
                    1 -> 71
                    2 -> 67
                    3 -> 114
                    4 -> 112
                    5 -> 20
                    else -> 112
                }
                cs[i2] = (cs[i2].code xor (i xor i7)).toChar()
                i2++
            }
            return String(cs).intern()
        }
    }
}
