/*
 * Checks whether a local item and a patch meet this code's conditions, answering with a Boolean
 * instead of an exception. isValidItem parses the item's data, reads a file name from it, and
 * requires that the name is non-empty, resolves inside the item's directory, and names an existing
 * regular file. isValidPatch requires one field of the patch's node to equal a fixed table entry.
 * Failed checks go through ErrorThrower.throwWrapped, and the public wrappers turn any Throwable
 * into false. The string table is filled once, when the companion object is first initialized.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

/**
 * With a private constructor, only code inside this class can create an instance; PatchGraph
 * reaches one through PackageInstaller2.itemValidator.
 */
internal class ItemValidator private constructor() {
    fun isValidItem(item: ChannelInfo2): Boolean {
        // Parse errors, missing fields and failed checks are all caught here, so callers only ever
        // see true or false.
        return try {
            resolveItemFile(item, item.directory)
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun isValidPatch(patch: PatchItem): Boolean {
        return try {
            checkPatch(patch)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * The file parameter is the base directory, and the returned File is the validated path under
     * it.
     */
    private fun resolveItemFile(item: ChannelInfo2, file: File): File {
        val json: fR = ReleaseInfo2.parseJson(item.data, false)
        val document = json.a(strings[0])
        val fileName = getString(asObject(document).a(strings[6]))
        val file1 = File(file, fileName)
        // The empty-name check runs after the File is built, because that construction needs no
        // check of its own.
        if (fileName.isEmpty()) {
            ErrorThrower.throwWrapped(strings[1])
        }

        // The resolved file has to stay inside the given directory
        val canonicalPath = file1.canonicalPath
        // Canonical paths remove ".." and resolve symbolic links before the comparison, and the
        // appended separator keeps sibling names out. For example, with directory /a/b, the name
        // "../c" becomes /a/c and fails, and /a/bx fails because it does not start with "/a/b/".
        if (!canonicalPath.startsWith(file.canonicalPath + File.separator)) {
            ErrorThrower.throwWrapped(strings[3])
        }

        // isFile is false for directories and for missing paths, so both are rejected here.
        if (!file1.isFile) {
            ErrorThrower.throwWrapped(strings[2])
        }

        return file1
    }

    /**
     * The version must match the table entry exactly, and the thrown message has the value that
     * was actually found appended to it.
     */
    private fun checkPatch(patch: PatchItem) {
        val json: fR = patch.copyNode()
        val document = json.a(strings[4])
        val version = getString(document)
        if (version != strings[9]) {
            ErrorThrower.throwWrapped(strings[5] + version)
        }
    }

    companion object {
        /**
         * Entries 1, 2, 3 and 5 are used as failure messages, entries 0, 4 and 6 as lookup keys,
         * and entry 9 as the required patch value.
         */
        private val strings: Array<String> = initStrings()

        @JvmStatic
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = cs[0].toInt().xor(60).toChar()
            }

            return cs
        }

        @JvmStatic
        private fun decodeString(key: Int, cs: CharArray): String {
            var pos = 0
            val length = cs.size

            while (pos < length) {
                val c = cs[pos]
                var mask: Int
                when (pos % 7) {
                    0 -> {
                        mask = key xor 43
                    }
                    1 -> {
                        mask = key xor 47
                    }
                    2 -> {
                        mask = key xor 68
                    }
                    3 -> {
                        mask = key xor 25
                    }
                    4 -> {
                        mask = key xor 5
                    }
                    5 -> {
                        mask = key xor 26
                    }
                    else -> {
                        mask = key xor 60
                    }
                }

                cs[pos] = c.toInt().xor(mask).toChar()
                ++pos
            }

            return java.lang.String(cs).intern()
        }

        // Builds the string table from two encoded blocks, each decoded with its own key
        @JvmStatic
        private fun initStrings(): Array<String> {
            // phase starts at -1, so the first block is decoded with key 15. After that block is
            // used up, phase becomes 0 and key 120 is used.
            val strings = arrayOfNulls<String>(11)
            var phase: Byte = -1
            var index = 0
            var s: String = ""
            var length = ("").length
            var segmentLength: Char = 17.toChar()
            var offset = -1

            segments@
            while (true) {
                ++offset
                // offset points at a length char, and the segment is the segmentLength chars that
                // follow it.
                var segment = s.substring(offset, offset + segmentLength.toInt())

                while (true) {
                    val decoded = decodeString(if (phase == 0.toByte()) 120 else 15, toXorChars(segment))
                    when (phase) {
                        0.toByte() -> {
                            strings[index++] = decoded
                            offset += segmentLength.toInt()
                            // The phase-0 branch ends the whole build once the second block is
                            // exhausted.
                            if (offset >= length) {
                                return strings as Array<String>
                            }

                            segmentLength = s[offset]
                        }
                        else -> {
                            strings[index++] = decoded
                            offset += segmentLength.toInt()
                            if (offset < length) {
                                segmentLength = s[offset]
                                continue@segments
                            }

                            // When the first block runs out, the second block and its first length
                            // are loaded. The code then falls through to read that block with
                            // phase 0.
                            s = ""
                            length = ("").length
                            segmentLength = 14.toChar()
                            offset = -1
                        }
                    }

                    ++offset
                    segment = s.substring(offset, offset + segmentLength.toInt())
                    phase = 0
                }
            }
        }
    }
}
