/*
 * Finds installed instances by walking each child of a programs directory built from the base path
 * returned by rA.a(rz.F), reading a state file in each child and turning its fields into
 * VisualStudioInstance records. Path segments, field names and log prefixes all come from the
 * strings table, which buildStrings fills once through decodeString when the object initializes. A
 * child without the state file, or whose parsing throws, is logged and skipped, so one bad entry
 * does not end the scan.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
import org.tinylog.a.W7
import java.io.File

object AppScanner {
    fun loadEntries(): List<VisualStudioInstance> {
        val windir = File(rA.a(rz.F))
        // Two segments are appended to the base directory without checking that they exist; the
        // listFiles result below covers an absent directory.
        val programsRoot = FileUtils.resolve(FileUtils.resolve(windir, strings[4]), strings[12])

        val instances = mutableListOf<VisualStudioInstance>()
        W7.i.b("${strings[10]}$programsRoot")
        val files = programsRoot.listFiles()
        // listFiles gives null when the path is not a readable directory, so that case returns an
        // empty list instead of throwing.
        if (files == null) {
            W7.i.b("${strings[7]}$programsRoot")
            return emptyList()
        } else {
            for (result in files) {
                // Every child, file or directory, is probed for the same relative state file name.
                val stateFile = FileUtils.resolve(result, strings[8])

                if (stateFile.exists()) {
                    // Throwable is caught, so an unreadable file, bad document or missing field
                    // only drops this one entry.
                    try {
                        val data = stateFile.readBytes()
                        val doc = FileUtils.readDocument(data, stateFile.path)
                        val idElement = doc.a(strings[15])
                        val year = idElement.u()
                        val sku = doc.a(strings[11]).u()
                        val catalog = JsonUtils.toObjectOrEmpty(doc.a(strings[5]))
                        val displayName =
                            JsonUtils.getString(catalog.a(strings[9]))
                        val version = JsonUtils.getString(catalog.a(strings[0]))
                        val channelId = catalog.a(strings[3]).u()
                        val entry = VisualStudioInstance(
                            result,
                            year,
                            sku,
                            displayName,
                            version,
                            channelId
                        )
                        W7.i.b("${strings[2]}$entry")
                        instances.add(entry)
                    } catch (e: Throwable) {
                        W7.i.c(e, "${strings[6]}$result")
                    }
                } else {
                    W7.i.b("${strings[13]}$stateFile")
                }
            }
            return instances
        }
    }


    /**
     * Built during object initialization, so the table exists before loadEntries runs; indexes
     * used above must stay below its size of 16.
     */
    private val strings: Array<String> = buildStrings()

    // Packed data holds two blocks of length-prefixed chunks, each block with its own XOR key
    private fun buildStrings(): Array<String> {
        val interned = arrayOfNulls<String>(16)
        var interned_idx = 0

        var xorChars = ""
        var len = xorChars.length
        var xor_len = 4
        var xor_key_idx = 25
        var secondPart = false

        var i = -1
        do {
            i++
            val eq = xorChars.substring(i, i + xor_len)
            val cs = eq.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x4c).toChar()
            }

            // decodeString rewrites cs in place, and toCharArray gives each chunk its own array.
            interned[interned_idx++] = decodeString(xor_key_idx, cs)
            i += xor_len
            if (i < len) {
                // After a chunk, the next character's code is the next chunk's length, and the
                // loop's i++ steps past it: a 4-char chunk at 0 ends at i=4, its length is read
                // from index 4, and the next chunk starts at 5.
                xor_len = xorChars[i].code
                continue
            }
            // The end of the first block switches to the second block with its own starting length
            // and key; the end of the second block ends the loop.
            if (secondPart) break
            secondPart = true
            xorChars = ""
            len = xorChars.length
            xor_len = 10
            xor_key_idx = 65
            i = -1
        } while (true)

        // The cast relies on every one of the 16 slots having been filled.
        return interned as Array<String>
    }

    private fun decodeString(xor_key_idx: Int, cs: CharArray): String {
        var i1 = 0


        do {
            if (cs.size <= i1) {
                break
            }

            // The position key repeats every seven characters, so position 8 uses the same entry
            // as position 1.
            val key_key_idx = when (i1 % 7) {
                0 -> 58
                1 -> 84
                2 -> 107
                3 -> 71
                4 -> 86
                5 -> 126
                else -> 76
            }

            // Each character is XORed with the block key combined with the position key.
            var key_first_xor = xor_key_idx.xor(key_key_idx)
            var forth = cs[i1]
            val char4 = forth.code.xor(key_first_xor)

            cs[i1] = char4.toChar()
            i1++
        } while (true)


        // intern returns the pooled instance for equal text.
        return String(cs).intern()
    }
}
