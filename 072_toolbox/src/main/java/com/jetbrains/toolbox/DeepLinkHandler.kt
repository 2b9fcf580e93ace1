package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.net.URI
import org.tinylog.a.W9

/**
 * Handles deep link requests and hands the resulting work to background tasks.
 * Keeps an observable registry of artifacts.
 */
class DeepLinkHandler(
    private val settings: PatchSource,
    private val store: SettingsManager,
    private val registry: TaskTracker,
    private val providers: List<Provider>,
    private val environment: Environment
) {

    private val cache = ListenerRegistry<Artifact>()

    /**
     * Parses a deep link URI and, when the expected query parameter is present, starts a background task for it.
     */
    fun handleUri(deepLink: String) {
        val uri = URI(deepLink)
        val params = FileUtils.parseQuery(uri)
        val context = params[strings[5]]
        if (context != null) {
            W9.i.b("${strings[0]}$context")
            AsyncExecutor.execute(DownloadInstallTask(this, context))
        }
    }

    /**
     * Dispatches a request to a background task.
     */
    fun dispatchRequest(request: fR) {
        AsyncExecutor.execute(DispatchSelectionTask(this, request))
    }

    /** Returns an observable view of the artifact registry. */
    fun observeItems(): Observable<Artifact> = cache.getView()

    companion object {
        // String table decoded from the encoded blobs when the class is loaded.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(9).also { table ->
            val count = decodeChunks("", 28, 62, table, 0)
            decodeChunks("", 15, 24, table, count)
        } as Array<String>

        // Each chunk's length is given by the character in front of it; the first length is passed in.
        private fun decodeChunks(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                target[count++] = decode(key, toChars(blob.substring(position, position + length)))
                position += length
                if (position >= blob.length) {
                    return count
                }
                length = blob[position].code
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 114
                    1 -> 38
                    2 -> 67
                    3 -> 22
                    4 -> 22
                    5 -> 51
                    else -> 51
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
