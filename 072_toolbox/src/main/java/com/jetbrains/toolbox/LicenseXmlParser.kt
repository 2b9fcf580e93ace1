/*
 * Maps an UpdateStatus to one of the decoded table strings, and pulls one attribute value out of a
 * license XML document. parseLicenseXml parses the bytes with a DOM builder and walks every
 * element with one tag name. It returns a third attribute from the first element whose two other
 * attributes equal the expected table entries. A parse failure, or no match, ends in
 * ErrorReporter.throwWrapped. Both methods read an 18-entry table that the companion builds once,
 * at class load, from two packed blocks decoded with different keys.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element

class LicenseXmlParser private constructor() {
    fun describeStatus(statuz: UpdateStatus): String {
        // The when is used as an expression over all six statuses, so adding an enum value stops
        // compilation until a branch is added. The table indexes do not follow enum order.
        return when (statuz) {
            UpdateStatus.NOT_REQUIRED -> {
                strings[3]
            }
            UpdateStatus.SUBSCRIBED -> {
                strings[12]
            }
            UpdateStatus.NO_LICENSE -> {
                strings[0]
            }
            UpdateStatus.EXPIRED -> {
                strings[11]
            }
            UpdateStatus.IS_FALLBACK -> {
                strings[6]
            }
            UpdateStatus.UNKNOWN -> {
                strings[1]
            }
        }
    }

    fun parseLicenseXml(bytes: ByteArray): String {
        // A new factory and builder are created on each call, so calls share no parser state.
        val factory = DocumentBuilderFactory.newInstance()
        // External entities and DTDs are never resolved
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val builder: DocumentBuilder = factory.newDocumentBuilder()
        try {
            // use closes the stream whether parse returns or throws.
            val document = ByteArrayInputStream(bytes).use { stream -> builder.parse(stream) }
            val nodes = document.getElementsByTagName(strings[10])
            val count = nodes.length
            for (index in 0..count) {
                val node = nodes.item(index)
                // Only Element nodes are tested, and the first one that passes both attribute
                // checks wins, so later matching elements are ignored.
                if (node is Element) {
                    if (node.getAttribute(strings[17]) == strings[2] && node.getAttribute(strings[4]) == strings[15]) {
                        return node.getAttribute(strings[14])
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable from parsing or lookup, Errors included, is wrapped with a table entry
            // followed by the cause's message. A null message is appended as the text null.
            ErrorReporter.throwWrapped(strings[7] + e.message, e)
        }

        // Reached when the walk finishes without a matching element.
        ErrorReporter.throwWrapped(strings[13])
    }

    companion object {
        private val strings: Array<String>

        init {
            // The walk has two stages. The first block is decoded with key 76, and each chunk's
            // length is read from the character after the previous chunk. When that block runs
            // out, the walk switches to the second block with a first length of 4 and key 93, and
            // it stops when the second block runs out.
            val ss = Array<String>(18) { "" }
            var i = 0
            var s = ""
            var length = "".length
            var c = 14
            var i1 = -1
            loop@ while (true) {
                // Because this is reset on every outer pass, every chunk of the first block is
                // decoded with key 76.
                var i2 = 76
                i1++
                var s1 = s.substring(i1, i1 + c)
                var i3 = -1
                while (true) {
                    val s2 = decrypt(i2, prepareChars(s1))
                    when (i3) {
                        0 -> {
                            ss[i++] = s2
                            i1 += c
                            if (i1 < length) {
                                c = s[i1].code
                            } else {
                                break@loop
                            }
                        }
                        else -> {
                            ss[i++] = s2
                            i1 += c
                            if (i1 < length) {
                                c = s[i1].code
                                continue@loop
                            }
                            // Second block of the string table
                            s = ""
                            length = "".length
                            c = 4
                            i1 = -1
                        }
                    }

                    // From here on i3 stays 0, so every chunk of the second block uses key 93 and
                    // the outer loop is never re-entered.
                    i2 = 93
                    i1++
                    s1 = s.substring(i1, i1 + c)
                    i3 = 0
                }
            }
            strings = ss
        }

        // Single-character entries get an extra xor before decoding
        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A lone character is xored with 0x7e before the mask pass.
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string with the given key and a 7-step mask
        private fun decrypt(key: Int, chars: CharArray): String {
            var index = 0
            while (index < chars.size) {
                val mask = when (index % 7) {
                    0 -> 107
                    1 -> 120
                    2 -> 81
                    3 -> 99
                    4 -> 74
                    5 -> 97
                    else -> 126
                }
                // With key 76, the first character uses 76 xor 107 = 39; with key 93 it uses 93
                // xor 107 = 54.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
            return String(chars).intern()
        }
    }
}
