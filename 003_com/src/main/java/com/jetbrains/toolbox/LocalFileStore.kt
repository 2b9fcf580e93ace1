/*
 * Keeps each channel's fR config as text in a file inside the channel's canonical path, loading
 * through NodeFileStore and serializing through NodeCodec. Writes skip detected channels and skip
 * text equal to what is on disk, so listeners on entries hear only of real changes. Load failures
 * are logged and become null, which makes the inherited consume do nothing.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import org.tinylog.a.W7

class LocalFileStore : AbstractLocalStore() {
    override fun read(channelInfo: ChannelInfo): fR? {
        var result: fR? = null
        // Any Throwable from the load is logged with its message and turned into a null result.
        try {
            result = NodeFileStore.instance.read(fileFor(channelInfo))
        } catch (t: Throwable) {
            W7.i.c(strings11[12] + strings11[1] + t.message)
        }
        return result
    }

    override fun write(channelInfo: ChannelInfo, config: fR) {
        // Detected channels are never written; the call only logs and returns.
        if (channelInfo.isDetected) {
            W7.i.d(strings11[5])
            return
        }

        val targetFile = fileFor(channelInfo)
        val priorText: String
        // A missing file is compared as a fixed table entry, so config text equal to that entry is
        // also not written.
        if (targetFile.exists()) {
            priorText = targetFile.readText()
        } else {
            priorText = strings11[6]
        }
        val newText = NodeCodec.instance.toText(config)
        // Returning here avoids rewriting the file, logging and notifying listeners when nothing
        // changed.
        if (priorText == newText) return

        try {
            targetFile.writeText(newText)
            W7.i.b(strings11[7] + targetFile.canonicalPath)
            W7.i.b(strings11[0] + priorText + strings11[11] + newText + strings11[3])
            // Listeners are notified only after the writes and logging succeed; any throw in this
            // block is logged and swallowed, so callers never see it.
            entries.notifyListeners(channelInfo)
        } catch (t: Throwable) {
            W7.i.d(t, strings11[4])
        }
    }

    fun getEntries() = entries.view()
    private val entries = ChangeNotifier<ChannelInfo>()

    private fun fileFor(channelInfo: ChannelInfo): File {
        // The file name is a table entry, so every channel's config lives under the same name
        // inside its own directory.
        return File(channelInfo.getCanonicalPath(), strings11[8])
    }

    companion object {

        private val strings11: Array<String>

        // Decodes the obfuscated string table in two passes with different keys
        init {
            // Fills 13 slots in order. The first pass starts at segment length 19 with key 1, and
            // the second restarts at 19 with key 86. Each later length is the char code after the
            // previous segment.
            val strArr = arrayOfNulls<String>(13)
            var i = 0
            var str = ""
            var length = "".length
            var i2 = 19
            var i3 = -1
            outer@ while (true) {
                var i4 = 1
                i3++
                var strSeqSub = str.substring(i3, i3 + i2)
                var i5 = -1
                while (true) {
                    val dK = decodeString2(i4, toKeyChars2(strSeqSub))
                    when (i5) {
                        0 -> {
                            strArr[i++] = dK
                            i3 += i2
                            if (i3 >= length) {
                                break@outer
                            }
                            i2 = str[i3].code
                        }
                        else -> {
                            strArr[i++] = dK
                            i3 += i2
                            if (i3 < length) {
                                i2 = str[i3].code
                                continue@outer
                            }
                            str = ""
                            length = "".length
                            i2 = 19
                            i3 = -1
                        }
                    }
                    i4 = 86
                    i3++
                    strSeqSub = str.substring(i3, i3 + i2)
                    i5 = 0
                }
            }
            strings11 = strArr as Array<String>
        }

        /**
         * A one-char segment is XORed with 41 before decoding.
         */
        private fun toKeyChars2(s: String): CharArray {
            val toCharArray = s.toCharArray()
            if (toCharArray.size < 2) {
                toCharArray[0] = (toCharArray[0].code xor 41).toChar()
            }
            return toCharArray
        }

        private fun decodeString2(i: Int, cArr: CharArray) : String {
            var length = cArr.size
            var i2 = 0
            while (true) {
                val i3 = length
                if (i3 <= i2) {
                    return String(cArr).intern()
                }
                val c = cArr[i2]
                val i4: Int
                i4 = when (i2 % 7) {
                    0 -> 49
                    1 -> 87
                    2 -> 10
                    3 -> 9
                    4 -> 46
                    5 -> 60
                    else -> 41
                }
                cArr[i2] = (c.code xor (i xor i4)).toChar()
                i2++
            }
        }

    }
}
