/*
 * Serializer object for ProjectEntry, whose descriptor has four elements: a string at 0, a
 * RecentProject at 1, a list of ToolboxItem at 2 and a string at 3, in the order a() returns them.
 * serialize wraps ProjectEntry.write between encoder.b(desc) and output.a(desc). deserialize reads
 * elements into locals, records each one it reads as a bit in index, and passes index and the
 * values to the ProjectEntry constructor. strings must be initialized before $$serialDesc, which
 * takes its names from it.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.Hl
import c.b.d.In

import com.jetbrains.toolbox.BaseMessage

@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = "", imports = []), level = DeprecationLevel.HIDDEN)
public object SettingsSerializer2 : HL<ProjectEntry> {
    private val strings: Array<String> = loadStrings()

    /**
     * Element names come from strings entries 0, 5, 1 and 7, in index order, each registered with
     * false.
     */
    private val `$$serialDesc`: GD = H7(strings[3], this, 4).also {
        it.a(strings[0], false)
        it.a(strings[5], false)
        it.a(strings[1], false)
        it.a(strings[7], false)
    }

    public override val descriptor: GD get() = `$$serialDesc`

    public override fun a(): Array<Gl<*>>  {
        // The positions must match the indices that deserialize reads: strings at 0 and 3,
        // RecentProjectSerializer at 1 and the Hl list at 2.
        return arrayOf<Gl<*>>(In.b, RecentProjectSerializer, Hl(ToolboxItemSerializer), In.b)
    }

    public override fun b(): Array<Gl<*>>  {
        return HM.a(this)
    }

    public override fun serialize(encoder: Hh, value: ProjectEntry)  {
        val desc: GD = this.descriptor
        val output: Hd = encoder.b(desc)
        ProjectEntry.write(value, output, desc)
        output.a(desc)
    }

    @Suppress("UNCHECKED_CAST")
    public override fun deserialize(decoder: Hf): ProjectEntry  {
        val holder: Array<BaseMessage>? = PluginDescriptor.holder()
        val desc: GD = this.descriptor
        var index: Int = 0
        var id: String? = null
        var projectInfo: RecentProject? = null
        var actions: List<ToolboxItem>? = null
        var logicalId: String? = null
        val input: Ha = decoder.e(desc)
        run decoding@{
            // All four elements are read in index order and index becomes Int.MAX_VALUE; a
            // non-null holder then skips the loop.
            if (input.b()) {
                id = input.i(desc, 0)
                projectInfo = input.a(desc, 1, RecentProjectSerializer) as RecentProject?
                actions = input.a(desc, 2, Hl(ToolboxItemSerializer)) as List<ToolboxItem>?
                logicalId = input.i(desc, 3)
                index = Int.MAX_VALUE
                if (holder != null) return@decoding
            }
            while (true) {
                val i = input.b(desc)
                if (i == -1) break
                // An index outside 0..3 throws bo(i) before any element is read.
                if (i !in 0..3) throw bo(i)
                // Without the holder, decoding one element runs on through all later elements.
                if (i <= 0) {
                    id = input.i(desc, 0)
                    index = index or 1
                    // With a holder, continue returns to input.b(desc) after this one element.
                    // Example: for i = 1 with a holder, only projectInfo is read and bit 2 is set.
                    // Without a holder, i = 1 also reads actions and logicalId, so index becomes
                    // 14 and then the loop breaks.
                    if (holder != null) continue
                }
                if (i <= 1) {
                    projectInfo = input.a(desc, 1, RecentProjectSerializer, projectInfo) as RecentProject?
                    index = index or 2
                    if (holder != null) continue
                }
                if (i <= 2) {
                    actions = input.a(desc, 2, Hl(ToolboxItemSerializer), actions) as List<ToolboxItem>?
                    index = index or 4
                    if (holder != null) continue
                }
                // Reached when i is 3, or when an earlier branch falls through because there is no
                // holder.
                logicalId = input.i(desc, 3)
                index = index or 8
                if (holder == null) break
            }
        }
        input.a(desc)
        // Bits 1, 2, 4 and 8 of index map to id, projectInfo, actions and logicalId.
        return ProjectEntry(index, id, projectInfo, actions, logicalId, null)
    }

    private fun prepareChars(s: String): CharArray {
        val chars: CharArray = s.toCharArray()
        // Only a one-character segment is XORed with 0x45 before getString.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x45).toChar()
        return chars
    }

    private fun getString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask: Int = when (i % 7) {
                0 -> 104
                1 -> 55
                2 -> 101
                3 -> 49
                4 -> 69
                5 -> 101
                else -> 69
            }
            // The masks cycle every seven chars; for example, i = 7 wraps back to mask 104.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    // Decodes the two length-prefixed string tables of this class.
    @Suppress("UNCHECKED_CAST")
    private fun loadStrings(): Array<String> {
        // Eight slots. The first table starts with 3 chars under key 5, the second with 5 chars
        // under key 32.
        val result = arrayOfNulls<String>(8)
        var startIndex: Int = 0
        var names: String = ""
        var length: Int = names.length
        var currentKey: Int = 3
        var key: Int = 5
        var lastTable = false
        var i: Int = -1
        while (true) {
            i++
            result[startIndex++] = getString(key, prepareChars(names.substring(i, i + currentKey)))
            i += currentKey
            if (i < length) {
                currentKey = names[i].code
                continue
            }
            if (lastTable) {
                return result as Array<String>
            }
            names = ""
            length = names.length
            currentKey = 5
            key = 32
            i = -1
            lastTable = true
        }
    }
}
