/*
 * Maps license status values to text and pulls one attribute value out of an XML payload, using a
 * string table built once when the companion object initializes. describeStatus picks a table
 * entry for each enum constant. findAttributeInXml parses the bytes with external entity and DTD
 * loading turned off, then scans elements of one tag name for a matching element. If no element
 * matches, it raises through ThrowUtils. The table comes from decodeAll, which walks
 * length-prefixed segments and passes each through xorDecode (toXorChars, then decodeChars), so
 * every index used here depends on the order of the segments.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * The constructor is private, so instances can only be created from inside this class or its
 * companion.
 */
class LicenseStatusReader private constructor() {
    /**
     * Table indices do not follow enum order, so a new status constant needs both a new branch
     * here and a matching table entry.
     */
    fun describeStatus(status: LicenseStatus): String {
        when (status) {
            LicenseStatus.NOT_REQUIRED -> return decodedStrings[11]
            LicenseStatus.SUBSCRIBED -> return decodedStrings[7]
            LicenseStatus.NO_LICENSE -> return decodedStrings[8]
            LicenseStatus.EXPIRED -> return decodedStrings[12]
            LicenseStatus.UNKNOWN -> return decodedStrings[16]
            LicenseStatus.IS_FALLBACK -> return decodedStrings[9]
            else -> {}
        }
        // Any status not listed above falls out of the when through the empty else and ends here.
        throw NoWhenBranchMatchedException()
    }

    fun findAttributeInXml(xml: ByteArray): String {
        // The debug flag is read once and selects the branch inside the loop. When it is set, an
        // element must match two attribute pairs before its third attribute is returned.
        val flag: Boolean = InstalledTool.isDebug
        val factory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
        // External entities and DTDs are never loaded while parsing
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        // The builder is created outside the try, so a failure from setFeature or
        // newDocumentBuilder propagates directly instead of being wrapped by the catch below.
        val builder: DocumentBuilder = factory.newDocumentBuilder()
        try {
            // use closes the stream after parsing, even when parse throws.
            val xmlDocument: Document = ByteArrayInputStream(xml).use { inputStream ->
                builder.parse(inputStream)
            }
            // getElementsByTagName lists matching elements at every depth, in document order.
            val xmlElements: NodeList = xmlDocument.getElementsByTagName(decodedStrings[13])
            run {
                var i: Int = 0
                val length: Int = xmlElements.length
                if (i <= length) while (true) {
                    // For an index at or past the list length, item returns null, which simply
                    // fails the Element check below.
                    val item: Node? = xmlElements.item(i)
                    var position: Int = i
                    if (item is Element) {
                        val matches: Boolean = item.getAttribute(decodedStrings[6]) == decodedStrings[1]
                        if (flag) {
                            if (matches && item.getAttribute(decodedStrings[2]) == decodedStrings[10]) {
                                // DOM getAttribute returns an empty string for an absent
                                // attribute, so a matching element without this attribute yields
                                // empty text rather than null.
                                return item.getAttribute(decodedStrings[5])
                            }
                        } else {
                            position = if (matches) 1 else 0
                        }
                    }
                    if (position == length) break
                    i++
                }
            }
        } catch (e: Throwable) {
            // Any Throwable raised while parsing or scanning goes to throwWrapped with a table
            // entry followed by the exception message, together with the exception itself.
            ThrowUtils.throwWrapped(decodedStrings[15] + e.message, e)
        }
        // Reached when no element matched. The String return type compiles only because
        // throwWrapped is typed as never returning.
        ThrowUtils.throwWrapped(decodedStrings[0])
    }

    companion object {
        private val decodedStrings: Array<String> = decodeAll();

        // Each part is split into segments; every segment after the first is preceded by its length
        private fun decodeAll(): Array<String> {
            // The size 18 must equal the total segment count of both parts. Otherwise
            // strings[count++] runs past the end, or slots stay null despite the unchecked cast.
            val strings: Array<String?> = arrayOfNulls<String>(18)
            var count: Int = 0
            var encoded: String = ""
            // After a 19-char first segment, position is 19 and the char there gives the next
            // segment's length as its code. The position++ on the next pass then skips that length
            // char.
            var segmentLength: Int = 19
            var position: Int = -1
            while (true) {
                position++
                strings[count++] = xorDecode(53, encoded.substring(position, position + segmentLength))
                position += segmentLength
                if (position >= encoded.length) {
                    break
                }
                segmentLength = encoded[position].code
            }
            // The second part restarts with its own first length and key 9 and appends after the
            // first part's entries.
            encoded = ""
            segmentLength = 11
            position = -1
            while (true) {
                position++
                strings[count++] = xorDecode(9, encoded.substring(position, position + segmentLength))
                position += segmentLength
                if (position >= encoded.length) {
                    break
                }
                segmentLength = encoded[position].code
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        /**
         * Only a one-char string gets an extra XOR with 0x71; longer strings pass through
         * unchanged.
         */
        private fun toXorChars(s: String): CharArray {
            val result: CharArray = s.toCharArray()
            if (result.size < 2) {
                result[0] = (result[0].code xor 0x71).toChar()
            }
            return result
        }

        /**
         * Each char is XORed with i xor a key chosen by index mod 7, so the pattern repeats every
         * 7 chars. For example, with i = 53 at index 1 the char is XORed with 53 xor 84 = 97.
         */
        private fun decodeChars(i: Int, chars: CharArray): String {
            var index: Int = 0
            while (chars.size > index) {
                val magic: Int
                when (index % 7) {
                    0 -> magic = 2
                    1 -> magic = 84
                    2 -> magic = 41
                    3 -> magic = 88
                    4 -> magic = 40
                    5 -> magic = 81
                    else -> magic = 113
                }
                chars[index] = (chars[index].code xor (i.xor(magic))).toChar()
                index++
            }
            // intern makes equal decoded strings share one String instance.
            return String(chars).intern()
        }

        private fun xorDecode(i: Int, s: String): String {
            val chars: CharArray = toXorChars(s)
            return decodeChars(i, chars)
        }
    }
}
