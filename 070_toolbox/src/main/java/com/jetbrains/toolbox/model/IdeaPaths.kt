/*
 * Holds four path strings, each defaulting to empty, and turns them to and from an
 * element-by-element form at indices 0 to 3. The public deprecated constructor passes a bitmask of
 * seen fields and PluginDescriptor.holder() to the private one. That constructor keeps each
 * decoded value only when its bit is set and the holder is non-null; otherwise the field is empty.
 * write$Self emits the fields in the same index order. toString reads the companion's strings
 * table, which is filled once when the companion is initialized.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Il

import com.jetbrains.toolbox.BaseMessage

@Gs
public data class IdeaPaths(@Gr(a = "idea.system.path") public val systemPath: String = "", @Gr(a = "idea.config.path") public val configPath: String = "", @Gr(a = "idea.log.path") public val logPath: String = "", @Gr(a = "idea.plugins.path") public val pluginsPath: String = "") {

    @Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = "", imports = []), level = DeprecationLevel.HIDDEN)
    public constructor(seen1: Int, @Gr(a = "idea.system.path") systemPath: String?, @Gr(a = "idea.config.path") configPath: String?, @Gr(a = "idea.log.path") logPath: String?, @Gr(a = "idea.plugins.path") pluginsPath: String?, serializationConstructorMarker: Il?) : this(seen1, systemPath, configPath, logPath, pluginsPath, PluginDescriptor.holder())

    // A field keeps its decoded value only when it was seen and the holder is available.
    private constructor(seen1: Int, systemPath: String?, configPath: String?, logPath: String?, pluginsPath: String?, holder: Array<BaseMessage>?) : this(
        if ((seen1 and 1) != 0 && holder != null) systemPath as String else "",
        if ((seen1 and 2) != 0 && holder != null) configPath as String else "",
        if ((seen1 and 4) != 0 && holder != null) logPath as String else "",
        if ((seen1 and 8) != 0 && holder != null) pluginsPath as String else ""
    )

    public override fun toString(): String {
        // Interleaves strings entries 9, 10, 3 and 6 with the four fields in declaration order;
        // the final empty append adds nothing.
        return StringBuilder().append(strings[9]).append(systemPath).append(strings[10]).append(configPath).append(strings[3]).append(logPath).append(strings[6]).append(pluginsPath)
            .append("").toString()
    }

    public companion object {
        private val strings: Array<String> = loadStrings()

        @JvmStatic
        public fun `write$Self`(self: IdeaPaths, output: Hd, serialDesc: GD)  {
            // A field is written at its index unless it equals the empty default and
            // output.a(serialDesc, index) returns false, so a blank path may be left out of the
            // output.
            if (self.systemPath != "" || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, self.systemPath)
            }
            if (self.configPath != "" || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, self.configPath)
            }
            if (self.logPath != "" || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, self.logPath)
            }
            if (self.pluginsPath != "" || output.a(serialDesc, 3)) {
                output.a(serialDesc, 3, self.pluginsPath)
            }
        }

        private fun prepareChars(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            // Only a one-character segment is XORed with 0x65 here; longer segments reach
            // getString unchanged.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x65).toChar()
            return chars
        }

        private fun getString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is XORed with key XOR a mask chosen by position modulo 7, so the masks
                // repeat every seven chars; at i = 9, i % 7 is 2 and the mask is 25. Applying the
                // same key again restores the input.
                val mask: Int = when (i % 7) {
                    0 -> 34
                    1 -> 38
                    2 -> 25
                    3 -> 117
                    4 -> 90
                    5 -> 31
                    else -> 101
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so equal results share one String object.
            return String(chars).intern()
        }

        // Decodes the two length-prefixed string tables of this class.
        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            // The unchecked cast at the end adds no null check, so the two tables together must
            // fill all 11 slots.
            val result = arrayOfNulls<String>(11)
            var startIndex: Int = 0
            var names: String = ""
            var length: Int = names.length
            // The first table starts with a segment of 6 chars under key 89; after each segment,
            // the next char's code gives the length of the following one.
            var currentKey: Int = 6
            var key: Int = 89
            var lastTable = false
            var i: Int = -1
            while (true) {
                i++
                result[startIndex++] = getString(key, prepareChars(names.substring(i, i + currentKey)))
                // i now points at the length char of the next segment, or past the end of the
                // table.
                i += currentKey
                if (i < length) {
                    currentKey = names[i].code
                    continue
                }
                if (lastTable) {
                    return result as Array<String>
                }
                // The second table starts with 32 chars under key 3; startIndex is not reset, so
                // its entries follow the first table's in result.
                names = ""
                length = names.length
                currentKey = 32
                key = 3
                i = -1
                lastTable = true
            }
        }
    }
}
