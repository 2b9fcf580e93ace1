/*
 * Turns a ProjectRequest into a ProjectEntry that wraps a RecentProjectEntry, the list of open
 * items and a chosen item id. Its companion builds a private string table at class load using the
 * same two-block XOR decoding. keyFor puts one of those strings in front of the project location
 * to make the entry key. toRecentProject calls keyFor itself, so an entry built from a location
 * always carries the key for that location.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.ProjectRequest
import kotlin.b.pM

class RecentProjectFactory private constructor() {
    companion object {
        private lateinit var strings: Array<String>

        init {
            // The packed table is read in two blocks, each with its own chunk length and key.
            val table = arrayOfNulls<String>(4)
            var count = 0
            var packed = ""
            var packedLength = "".length
            // The first block uses chunk length 7 and key 24; the second uses 5 and key 119.
            var chunkLength = '\u0007'.code
            var key = 24
            var index = -1
            var secondBlock = false
            chooseString@ while (true) {
                index++
                table[count++] = decode(key, packed.substring(index, index + chunkLength).toCharArray())
                index += chunkLength
                if (index < packedLength) {
                    chunkLength = packed[index].code
                    continue@chooseString
                }
                if (secondBlock) {
                    break@chooseString
                }
                secondBlock = true
                packed = ""
                packedLength = "".length
                chunkLength = '\u0005'.code
                key = 119
                index = -1
            }
            strings = table as Array<String>
        }

        private fun decode(key: Int, xorEncodedString: CharArray): String{
            if (xorEncodedString.size < 2) {
                // Single-character chunks are XORed with 0x59 before the keyed pass.
                xorEncodedString[0] = (xorEncodedString[0].toInt() xor 0x59).toChar()
            }
            xorEncodedString.forEachIndexed { index, char ->
                val keyChar = when (index % 7) {
                    0 -> { 'b' }
                    1 -> { 'm' }
                    2 -> { 'v' }
                    3 -> { '(' }
                    4 -> { '?' }
                    5 -> { 'S' }
                    else -> { 'Y' }
                }
                xorEncodedString[index] = (char.toInt().xor(key) xor keyChar.toInt()).toChar()
            }
            return xorEncodedString.concatToString().intern()

        }
    }


    /**
     * theme only chooses the icon through iconFor. Every other value is copied from project, with
     * updatedAt converted to epoch milliseconds.
     */
    fun toRecentProject(project: ProjectRequest, theme: ReleaseChannel): ProjectEntry =
        ProjectEntry(
            keyFor(project),
            RecentProjectEntry(
            project.name,
            project.location,
            project.pinned,
            project.version,
            project.updatedAt.toEpochMilli(),
            project.statusItems,
            project.iconFor(theme)),
            project.openItems,
            project.openItems.lastOrNull {
                // The chosen id comes from the last open item whose kind and variant both match
                // project.settings. If none match, it falls back to the id of the item pM.e
                // returns for the list. If that item or its id is null, the id is an empty string.
                it.kind == project.settings.kind && it.variant == project.settings.variant
            }?.id
                ?: pM.e(project.openItems)?.id.orEmpty()
        )

    /**
     * For example, a location of /work/app gives strings[1] followed by /work/app, so two projects
     * at the same location get equal keys.
     */
    fun keyFor(project: ProjectRequest) = strings[1].plus(project.location)
}
