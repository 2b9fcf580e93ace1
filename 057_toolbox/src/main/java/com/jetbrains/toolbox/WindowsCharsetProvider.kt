/*
 * Picks a charset for the active Windows ANSI code page. The initializer fills a nine-slot label
 * table from two packed tables, and getWindowsCharset joins those labels with the code page number
 * to find a charset that Java supports. Other platforms, and code pages with no match, fall back
 * to the JVM default.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import kotlin.text.Charsets
import org.tinylog.kotlin.Logger

/** Detect a standard windows codepage */
internal object WindowsCharsetProvider : () -> Charset {

    private const val PACKED_LABELS = ""
    private const val PACKED_LABELS_TAIL = ""

    private val labels = Array(9) { "" }

    override fun invoke(): Charset {
        return getWindowsCharset()
    }

    init {
        // The second table is written from the slot where the first one ended, so the two must be
        // unpacked in this order.
        val next = unpack(PACKED_LABELS, 8, 108, 0)
        unpack(PACKED_LABELS_TAIL, 3, 72, next)
    }

    /** Splits a length-prefixed packed table and decodes each entry into [labels]. */
    private fun unpack(packed: String, firstLength: Int, key: Int, start: Int): Int {
        var slot = start
        var length = firstLength
        var index = 0
        while (true) {
            labels[slot++] = decode(key, toXorChars(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) return slot
            length = packed[index].code
            index++
        }
    }

    private fun toXorChars(value: String): CharArray {
        val result: CharArray = value.toCharArray()
        if (result.size < 2) {
            result[0] = (result[0].code xor 37).toChar()
        }
        return result
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 85

                1 -> 76

                2 -> 1

                3 -> 76

                4 -> 85

                5 -> 118

                else -> 37
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    private fun getWindowsCharset(): Charset {
        val flowMarkers = FlowGuard.markers()
        return if (PlatformInfo.instance.isWindows()) {
            val codePage = Win32Nls.INSTANCE.GetACP()
            // 65001 is the UTF-8 code page, so it maps straight to UTF_8 without trying any names.
            if (codePage == 65001) {
                Charsets.UTF_8
            } else {
                // Each candidate name is a label prefix followed by the code page, tried in the
                // order 0, 2, 1, 7, 5. For code page 1252 the first try is labels[0] followed by
                // 1252.
                for (name in
                arrayOf(
                    labels[0],
                    labels[2],
                    labels[1],
                    labels[7],
                    labels[5],
                )) {
                    try {
                        val set = Charset.forName(name + codePage)
                        Logger.info(labels[4] + set + labels[6] + codePage)
                        return set
                    } catch (throwable: Throwable) {
                        // A failed lookup moves on to the next candidate, unless
                        // FlowGuard.markers() returned non-null. In that case the search stops and
                        // the default charset is used.
                        if (flowMarkers != null) break
                    }
                }
                Charset.defaultCharset()
            }
        } else {
            Charset.defaultCharset()
        }
    }
}
