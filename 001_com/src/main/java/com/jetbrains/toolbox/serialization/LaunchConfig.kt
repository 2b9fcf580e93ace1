/*
 * Holds one named launch configuration in which every field except name has a default, and
 * converts it to and from serialized form together with LaunchConfigSerializer. When reading, the
 * serializer gathers whatever fields arrive and passes a presence bitmask to the internal
 * constructor, which fills the rest with defaults. When writing, the serializer calls write, which
 * emits the fields in the same index order 0 to 6. The companion builds its string table once,
 * when the class is initialized. resolveSteps and withEnvironment derive new values and leave the
 * config itself unchanged.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Hy
import c.b.d.Il

@Gq
data class LaunchConfig(
    val name: String,
    val enabled: Boolean = true,
    val settings: Preference = Preference(),
    val autoStart: Boolean = true,
    val steps: List<ReplacementRules> = emptyList(),
    @Gp("intellij")
    val postAction: VmOptionsConfig? = null,
    val environment: Map<String, String> = emptyMap()
) {
    // Used by the serializer: a field whose bit is missing from [seen] takes its default, except the required name
    internal constructor(
        seen: Int,
        name: String?,
        enabled: Boolean,
        settings: Preference?,
        autoStart: Boolean,
        steps: List<ReplacementRules>?,
        postAction: VmOptionsConfig?,
        environment: Map<String, String>?
    ) : this(
        if ((seen and 1) == 0) throw bn(strings[10]) else name!!,
        if ((seen and 2) != 0) enabled else true,
        if ((seen and 4) != 0) settings!! else Preference(),
        if ((seen and 8) != 0) autoStart else true,
        if ((seen and 0x10) != 0) steps!! else emptyList(),
        if ((seen and 0x20) != 0) postAction else null,
        if ((seen and 0x40) != 0) environment!! else emptyMap()
    )

    /**
     * Builds a new list with one entry per step, in the same order, each made by withReplacements
     * from the whole environment map; an empty steps list gives an empty result.
     */
    fun resolveSteps(): List<ReplacementRules> = steps.map {
        it.withReplacements(environment)
    }

    /**
     * Returns a copy with env added; Map plus lets a repeated key take the new value, so {A=1}
     * plus (A to 2) gives {A=2}.
     */
    fun withEnvironment(env: Pair<String, String>) =
        LaunchConfig(name, enabled, settings, autoStart, steps, postAction, environment + env)

    companion object {
        // Entry 10 is the message the bitmask constructor uses when bit 1 (name) is clear.
        private val strings: Array<String> = decodeStrings()

        // Writes every field, skipping those still at their default unless the format asks for defaults
        @JvmStatic
        fun write(self: LaunchConfig, output: Hb, serialDesc: GB) {
            // name has no default, so it is written as element 0 every time; the other indices
            // match the constructor's bits, with index n using bit 1 shl n.
            output.a(serialDesc, 0, self.name)
            if (!self.enabled || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, self.enabled)
            }
            // The default test uses equals against a newly built Preference, so a settings value
            // equal to the default is skipped just as the default is.
            if (self.settings != Preference() || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, PreferenceSerializer, self.settings)
            }
            if (!self.autoStart || output.a(serialDesc, 3)) {
                output.a(serialDesc, 3, self.autoStart)
            }
            if (self.steps != emptyList<ReplacementRules>() || output.a(serialDesc, 4)) {
                output.a(serialDesc, 4, Hj(ReplacementRulesSerializer), self.steps)
            }
            // postAction is the only nullable property, and it is written through output.b; its
            // default is null.
            if (self.postAction != null || output.a(serialDesc, 5)) {
                output.b(serialDesc, 5, VmOptionsConfigSerializer, self.postAction)
            }
            if (self.environment != emptyMap<String, String>() || output.a(serialDesc, 6)) {
                output.a(serialDesc, 6, Hy(Il.b, Il.b), self.environment)
            }
        }

        // Decodes the class's string table
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Sixteen slots are filled in chunk order, and count is the next free slot.
            val strings = arrayOfNulls<String>(16)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 30
            var position = -1
            var key = 40
            var lastPart = false
            // The first chunk has the preset length. After each chunk, the character at position
            // holds the next chunk's length as its code, and position++ steps past it: with length
            // 30, the chunk covers 0 to 29, the length sits at 30 and the next chunk starts at 31.
            while (true) {
                position++
                val chunk = source.substring(position, position + chunkLength)
                strings[count++] = decodeString(key, decodeChars(chunk))
                position += chunkLength
                if (position < length) {
                    chunkLength = source[position].code
                    continue
                }
                if (lastPart) {
                    return strings as Array<String>
                }
                // The table continues in a second literal with its own key
                source = ""
                length = source.length
                chunkLength = 11
                position = -1
                key = 68
                lastPart = true
            }
        }

        // Only a one-character chunk gets an extra xor with 0x48 before the shared pass; longer
        // chunks are returned unchanged.
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x48).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            var index = 0
            while (index < chars.size) {
                // The mask repeats every seven characters, so index 8 uses the same mask as index
                // 1.
                val mask = when (index % 7) {
                    0 -> 22
                    1 -> 70
                    2 -> 88
                    3 -> 127
                    4 -> 114
                    5 -> 3
                    else -> 72
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
                index++
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
