/*
 * Routes a protocol URL to one of several handlers. The URL is first parsed, and its scheme must
 * match a table entry. One table host is then dispatched by path to the login handler, to the
 * token manager, or to two settings actions that also show an info message. Any other host is
 * handed to `defaultHandler`. Parse failures and wrong schemes make the method return without
 * dispatching. The method only catches failures from the token-manager branch, so exceptions from
 * the other handlers reach the caller.
 */
package com.jetbrains.toolbox

import java.net.URI

import org.tinylog.b.VX

class ProtocolUrlHandler(
        private val defaultHandler: ItemInstaller,
        private val loginHandler: DeepLinkHandler,
        private val actionRunner: SettingsStore2,
        private val fileHandler: TokenManager,
        private val errorReporter: ProgressNotifier
        )
{
    /**
     * Must be called from a coroutine, because it is a suspend function.
     */
    suspend fun handleUrl(protocolUrl:String)
    {
        val uri = try
        {
            // Catching `Throwable` covers `URISyntaxException` as well as any other error raised
            // while parsing.
            URI(protocolUrl)
        }
        catch (ex:Throwable)
        {
            VX.j.c("${strings[5]}${ex.message}")
            return
        }

        // The comparison is case-sensitive. A relative URI has a null scheme, so it also fails
        // this check.
        if (uri.scheme != strings[2])
        {
            VX.j.b("${strings[4]}${uri.scheme}")
            return
        }

        // A URI without an authority has a null host, so it falls through to `defaultHandler`.
        if (uri.host == strings[15])
        {
            // The path tests run in order: first the exact match, then the two prefixes. A path
            // that matches an earlier test never reaches a later one, and a path that matches none
            // does nothing.
            if (uri.path == strings[1])
            {
                loginHandler.handleProtocolUrl(protocolUrl)
            }
            else if (uri.path.startsWith(strings[11]))
            {
                try
                {
                    fileHandler.loginFromUrl(protocolUrl)
                }
                catch (ex:Throwable)
                {
                    // A failure that has no message shows a fixed table entry instead.
                    errorReporter.showWarning(ex.message ?: strings[16])
                }
            }
            else if (uri.path.startsWith(strings[9]))
            {
                // Only the two exact paths below act. Any other path under this prefix is silently
                // ignored.
                if (uri.path == strings[10])
                {
                    // The lambda returns its argument unchanged.
                    actionRunner.update { it }
                    VX.j.b(strings[6])
                    errorReporter.showInfo(strings[21])
                }
                else if (uri.path == strings[8])
                {
                    actionRunner.update { it }
                    VX.j.b(strings[20])
                    errorReporter.showInfo(strings[19])
                }
            }
        }
        else
        {
            // The original string is passed on, not the parsed `URI`.
            defaultHandler.reportAddress(protocolUrl)
        }
    }

    companion object
    {
        // Encrypted string table, decoded once when the class is loaded.
        private val strings: Array<String> = decodeTable()

        private fun decodeTable(): Array<String>
        {
            val table = ArrayList<String>(22)
            readSegment(table, "", 8, 74)
            readSegment(table, "", 22, 113)
            return table.toTypedArray()
        }

        // Each entry is preceded by a char holding its length; the first length is given separately.
        private fun readSegment(out: MutableList<String>, data: String, firstLength: Int, key: Int)
        {
            var pos = -1
            var length = firstLength
            while (true)
            {
                pos++
                out.add(decodeString(key, prepareChars(data.substring(pos, pos + length))))
                pos += length
                if (pos >= data.length)
                {
                    return
                }
                // The char's code gives the length of the next entry, which starts one position
                // after it.
                length = data[pos].code
            }
        }

        private fun prepareChars(s: String): CharArray
        {
            val chars = s.toCharArray()
            if (chars.size < 2)
            {
                // Single-char entries use 0xf here rather than the 0x61 used in `PlatformInfo.kt`.
                chars[0] = (chars[0].code xor 0xf).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String
        {
            for (i in chars.indices)
            {
                // This cycle differs from the one in `PlatformInfo.kt`. For example, at i=0 with
                // key 74: 16 xor 74 = 90, and with key 113: 16 xor 113 = 97.
                val mask = when (i % 7)
                {
                    0 -> 16
                    1 -> 24
                    2 -> 67
                    3 -> 67
                    4 -> 72
                    5 -> 76
                    else -> 15
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
