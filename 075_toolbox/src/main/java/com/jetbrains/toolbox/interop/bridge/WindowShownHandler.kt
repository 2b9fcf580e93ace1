/*
 * Handles the window-shown signal. WindowShownHandler's invoke passes the first sx entry to W7.b,
 * dispatches FeedEvent.WINDOW_SHOWN to the UpdateManager, and then calls reportPerfStart on the
 * UsageReporter, in that order. sx has no backing field, so each access decodes its two-entry
 * table again from length-prefixed segments.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.FeedEvent
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.UsageReporter
import org.tinylog.a.W7

internal class WindowShownHandler(
    private val updateManager: UpdateManager,
    private val usageReporter: UsageReporter
) : (Unit) -> Unit {

    override fun invoke(unit: Unit) {
        W7.b(sx[0])
        // reportPerfStart runs only after dispatchEvent returns; if dispatch throws, the report is
        // skipped.
        updateManager.dispatchEvent(FeedEvent.WINDOW_SHOWN)
        usageReporter.reportPerfStart()
    }
}

private val sx: Array<String>
    get() {
        val strings = Array(2) { "" }
        var stringsIdx = 0
        var strBuilder = ""
        val len = strBuilder.length
        var maxLen = '\u001e'.code
        var currIdx = -1

        while (true) {

            currIdx++
            val str = strBuilder.substring(currIdx, currIdx + maxLen)
            strings[stringsIdx++] = decodeString(97, decodeChars(str))
            currIdx += maxLen


            if (currIdx >= len) {
                return strings
            }

            maxLen = strBuilder[currIdx].code
        }

    }

/**
 * A one-char input has that char XORed with 45. Longer inputs pass through unchanged.
 */
private fun decodeChars(s: String): CharArray {
    val charArray = s.toCharArray()
    if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 45).toChar()
    }

    return charArray

}

// Restores an encoded string constant.
private fun decodeString(key: Int, charArray: CharArray): String {
    var key1: Int
    var i = 0

    while (i < charArray.size) {
        var c = charArray[i]

        when (i % 7) {
            0 -> {
                key1 = 19
            }

            1 -> {
                key1 = 47
            }

            2 -> {
                key1 = 92
            }

            3 -> {
                key1 = 17
            }

            4 -> {
                key1 = 33
            }

            5 -> {
                key1 = 9
            }

            else -> {
                key1 = 45
            }
        }

        // At index 0 with key 97, the mask is 97 xor 19 = 114. The result is interned, so equal
        // results share one instance.
        charArray[i] = (c.code xor (key xor key1)).toChar()
        ++i
    }

    return (String(charArray).intern())
}
