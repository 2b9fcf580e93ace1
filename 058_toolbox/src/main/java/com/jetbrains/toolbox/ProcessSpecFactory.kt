/*
 * Assembles a process specification from a file, an id and primary, secondary and shorthand
 * values, and reads those values back from an existing one. buildSpec fills a nested key-value
 * object. Its keys and most fixed values come from a string table that the companion decodes once
 * at class load. The primary and secondary keys and the id prefix come from ProtocolKeys instead.
 * The prefix helpers and combineWithParent feed buildSpec, and the getters read back the keys it
 * writes.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import java.io.File

/**
 * Factory for process specifications and process-related utilities.
 */
class ProcessSpecFactory private constructor() {
    /**
     * Builds a process specification.
     * @param file the file the specification is built for; its parent directory is passed on.
     * @param id the identifier to use for the process.
     * @param secondary the secondary value to include in the process specification.
     * @param primary the primary value to include in the process specification.
     * @param shorthand the shorthand name for the process.
     * @return the process specification.
     */
    fun buildSpec(file: File, id: String, secondary: String, primary: String?, shorthand: String): ProcessSpec {
        val integersPresent = ProcessSpec.integersPresent
        val props: fR = createObject(
            strings[22] to strings[5],
            strings[9] to strings[2]
        )

        // The extra array under props is added only for a non-empty secondary; an empty one leaves
        // props with just its two fixed pairs.
        if (secondary.isNotEmpty()) {
            val value: fQ = createArray(
                toElement(strings[32]),
                toElement(secondary)
            )
            props.a(strings[33], value)
        }

        val entry = createObject(
            strings[37] to id,
            strings[0] to id,
            strings[31] to addPrefix(id),
            strings[34] to shorthand,
            strings[28] to strings[25],
            strings[18] to props,
            strings[20] to FileCopier.toDataUri(file),
            ProtocolKeys.secondaryKey to secondary
        )

        // With secondary "x" the suffix is table entry 36, then "x", then entry 12. With an empty
        // secondary it is empty, and the two checks below depend on that.
        val suffix = if (secondary.isEmpty()) "" else strings[36] + secondary + strings[12]
        entry.a(strings[35], shorthand + suffix)

        if (suffix.isEmpty()) {
            entry.a(strings[16], strings[3] + shorthand)
        }

        // Skipped only when secondary is empty and integersPresent is non-null. A non-empty
        // secondary or a null integersPresent adds this entry: shorthand with one table substring
        // replaced, followed by the suffix.
        if ((suffix.isEmpty() && integersPresent != null).not()) {
            entry.a(
                strings[30],
                strings[14] + shorthand.replace(strings[4], strings[6]) + suffix
            )
        }

        entry.a(strings[21], strings[13])
        entry.c(strings[10], props)
        entry.a(strings[26], FileCopier.toDataUri(file))

        // The primary key is written only for a non-null primary, so getPrimaryValue returns null
        // for specs built without one.
        primary?.let { entry.a(ProtocolKeys.primaryKey, it) }

        // file.parent is null for a file with no parent path. The name passed on is primary
        // followed by secondary, as combineWithParent computes.
        return ProcessSpec.create(entry, file.parent, combineWithParent(secondary, primary), null)
    }

    fun getPrimaryValue(processSpec: ProcessSpec): String? {
        val value = processSpec.fetchData().a(ProtocolKeys.primaryKey)
        return if (value == null) null else getStringOr(value)
    }

    fun getSecondaryValue(processSpec: ProcessSpec): String {
        // A missing secondary key yields the default empty string rather than null.
        return getStringOrDefault(processSpec.fetchData().a(ProtocolKeys.secondaryKey), "")
    }

    fun startsWithPrefix(id: String): Boolean {
        return id.startsWith(ProtocolKeys.prefix)
    }

    fun addPrefix(id: String): String {
        return ProtocolKeys.prefix + id
    }

    /**
     * Example: parentName "a" and secondary "b" give "ab". A null parentName returns secondary, or
     * table entry 7 when secondary is empty.
     */
    fun combineWithParent(secondary: String, parentName: String?): String {
        return if (parentName != null) {
            parentName + secondary
        } else {
            if (secondary.isEmpty()) strings[7] else secondary
        }
    }

    companion object {
        private val strings: Array<String>

        // Decodes the string table.
        init {
            // Slots are filled in order, and count is the next one to write.
            val decoded = Array(38) { "" }
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 5
            var pos = -1
            // Each pass takes chunkLength chars after pos, decodes them and stores the result; the
            // char after a chunk gives the next chunk's length. Segment -1 reads the first source
            // with key 78. When that source runs out, data and pos are reset and a second source
            // is read with key 50 and segment 0, and the loop ends when it runs out.
            outer@ while (true) {
                var key = 78
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var segment = -1
                while (true) {
                    val value = decodeString(key, toXorChars(chunk))
                    when (segment) {
                        0 -> {
                            decoded[count++] = value
                            pos += chunkLength
                            if (pos < length) {
                                chunkLength = data[pos].code
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            decoded[count++] = value
                            pos += chunkLength
                            if (pos < length) {
                                chunkLength = data[pos].code
                                continue@outer
                            }
                            data = ""
                            length = "".length
                            chunkLength = 2
                            pos = -1
                        }
                    }
                    key = 50
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    segment = 0
                }
            }
            strings = decoded
        }

        private fun toXorChars(xorable: String): CharArray {
            val charArray = xorable.toCharArray()
            if (charArray.size < 2) {
                // Only one-char chunks get this extra XOR with 0x7a before decodeString; longer
                // chunks pass through unchanged.
                charArray[0] = (charArray[0].code xor 0x7a).toChar()
            }
            return charArray
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7. With key 78 the char at index 8 uses mask 49, so
                // it is XORed with 78 xor 49 = 127.
                val mask = when (index % 7) {
                    0 -> 29
                    1 -> 49
                    2 -> 79
                    3 -> 30
                    4 -> 68
                    5 -> 97
                    else -> 122
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
