/*
 * Holds the settings for one launch: a command, flags, options, text template steps, an optional
 * listener, and an environment map. resolveSteps applies the environment to every step, and
 * withEnvironment returns a copy with one more variable. The companion's write method encodes each
 * element only when it differs from its default, unless the format asks for defaults. The marker
 * constructor does the reverse: it turns a bitmask of the elements that were present into defaults
 * for the rest. toString takes its labels from a string table built when the companion loads.
 */
package com.jetbrains.toolbox.serialization

import c.b.MissingFieldException
import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import c.b.d.LinkedHashMapSerializer
import c.b.d.SerializationConstructorMarker
import c.b.d.StringSerializer

@Serializable
class LaunchSpec(val command: String,
                                          val enabled: Boolean,
                                          val options: Setting,
                                          val interactive: Boolean,
                                          private val steps: List<TextTemplate>,
                                @SerialName("intellij")
                                val listener: SettingsConfig?,
                                val environment: Map<String, String>) {

    /**
     * Computed again on each access, so the result always reflects the current environment, while
     * the raw steps stay private.
     */
    val resolveSteps: List<TextTemplate>
        get() = steps.map { it.withReplacements(environment) }

    fun withEnvironment(env: Pair<String, String>): LaunchSpec {
        // A new instance is built, and Map plus a pair replaces the value if the key is already
        // present.
        return LaunchSpec(command, enabled, options, interactive, steps, listener,
          environment + env)
    }

    companion object {
        private val strings: Array<String>

        init {
            // Builds the string table from two packed blocks, each with its own key
            val tempStrings: Array<String> = Array(16) { "" }
            // index is the next table slot, posIndex sits just before the next segment, and
            // segmentLength is that segment's length.
            var index = 0
            var s = ""
            var length = s.length
            var segmentLength = 3
            var posIndex = -1
            var secondPass = false

            while (true) {
                // Skips the length character; the -1 start makes the first segment begin at offset
                // 0.
                posIndex++
                tempStrings[index++] = decode(if (secondPass) 123 else 101,
                  unpack(s.substring(posIndex, posIndex + segmentLength)))
                posIndex += segmentLength
                if (posIndex < length) {
                    // The character after a segment gives the next segment's length as its char
                    // code.
                    segmentLength = s[posIndex].code
                    continue
                }
                if (secondPass) break
                s = ""
                length = s.length
                // The second block starts with a segment of 11 characters and is decoded with key
                // 123 instead of 101.
                segmentLength = 11
                posIndex = -1
                secondPass = true
            }
            strings = tempStrings
        }

        @JvmStatic
        fun write(self: LaunchSpec, output: CompositeEncoder, fieldDesc: SerialDescriptor) {
            // The command has no default, so it is always written.
            output.encodeStringElement(fieldDesc, 0, self.command)
            // The defaults checked here are enabled = true, Setting(), interactive = true, an
            // empty list, null and an empty map; the constructor's bit tests at the end apply the
            // same defaults.
            if (!self.enabled || output.shouldEncodeElementDefault(fieldDesc, 1)) output.encodeBooleanElement(fieldDesc, 1, self.enabled)
            if (self.options != Setting() || output.shouldEncodeElementDefault(fieldDesc, 2)) output.encodeSerializableElement(fieldDesc, 2, SettingSerializer, self.options)
            if (!self.interactive || output.shouldEncodeElementDefault(fieldDesc, 3)) output.encodeBooleanElement(fieldDesc, 3, self.interactive)
            if (self.steps != emptyList<TextTemplate>() || output.shouldEncodeElementDefault(fieldDesc, 4)) {
                output.encodeSerializableElement(fieldDesc, 4, ArrayListSerializer(FeedDataSerializer), self.steps)
            }
            if (self.listener != null || output.shouldEncodeElementDefault(fieldDesc, 5)) {
                // Nullable encoding is needed because a format that asks for defaults makes this
                // run with a null listener.
                output.encodeNullableSerializableElement(fieldDesc, 5, ConfigSerializer, self.listener)
            }
            if (self.environment != emptyMap<String, String>() || output.shouldEncodeElementDefault(fieldDesc, 6)) {
                output.encodeSerializableElement(fieldDesc, 6,
                  LinkedHashMapSerializer(StringSerializer, StringSerializer),
                  self.environment)
            }
        }

        private fun requireCommand(seen: Int, command: String?): String {
            // Bit 0 marks the command as present; without it, decoding fails with
            // MissingFieldException, named by table entry 2.
            if ((seen and 1) == 0) throw MissingFieldException(strings[2])
            return command!!
        }

        @Suppress("UNCHECKED_CAST")
        private fun <T> present(seen: Int, bit: Int, value: T?, default: T): T {
            // When the bit is clear the default is used; otherwise the decoded value is cast
            // without a check.
            return if ((seen and bit) == 0) default else value as T
        }

        private fun unpack(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-character segment is XORed with 0x37; longer segments are left as they
            // are.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Repeating 7-step mask; for example, with key 101 at i = 0, the character is
                // XORed with 101 xor 16 = 117.
                val mask = when (i % 7) {
                    0 -> 16
                    1 -> 80
                    2 -> 68
                    3 -> 7
                    4 -> 84
                    5 -> 65
                    else -> 55
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        // Table entries serve as the labels placed before each field value, in declaration order.
        return buildString {
            append(strings[9])
            append(command)
            append(strings[12])
            append(enabled)
            append(strings[5])
            append(options)
            append(strings[14])
            append(interactive)
            append(strings[10])
            append(steps)
            append(strings[13])
            append(listener)
            append(strings[4])
            append(environment)
            append("")
        }
    }

    override fun hashCode(): Int {
        var result = command.hashCode()
        // Uses the usual 31 multiplier chain; booleans add 1 or 0 and a null listener adds 0,
        // matching equals over the same seven fields.
        result = 31 * result + if (enabled) 1 else 0
        result = 31 * result + options.hashCode()
        result = 31 * result + if (interactive) 1 else 0
        result = 31 * result + steps.hashCode()
        result = 31 * result + (listener?.hashCode() ?: 0)
        result = 31 * result + environment.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LaunchSpec) return false

        if (command != other.command) return false
        if (enabled != other.enabled) return false
        if (options != other.options) return false
        if (interactive != other.interactive) return false
        // The private steps list is compared too, so two specs that differ only in steps are not
        // equal.
        if (steps != other.steps) return false
        if (listener != other.listener) return false
        if (environment != other.environment) return false

        return true
    }

    /**
     * Bits 1, 2, 4, 8, 16, 0x20 and 0x40 of seen1 mark elements 0 to 6 as present; for example,
     * seen1 = 5 keeps command and options and gives enabled = true, interactive = true, empty
     * steps, a null listener and an empty environment.
     */
    @Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
    constructor(seen1: Int, command: String?, enabled: Boolean, options: Setting?,
                interactive: Boolean, steps: List<TextTemplate>?, listener: SettingsConfig?, environment: Map<String, String>?,
                serializationConstructorMarker: SerializationConstructorMarker?) : this(requireCommand(seen1, command), present(seen1, (1 shl 1), enabled, true),
      present(seen1, 1 shl 2, options, Setting()), present(seen1, 8, interactive, true), present(seen1, 16, steps, emptyList()),
      if ((seen1 and 0x20) != 0) listener else null, present(seen1, 0x40, environment, emptyMap()))
}
