/*
 * Serializes AppSettings2 as a structure of thirteen optional elements, indexes 0 to 12, each with
 * its own child serializer. The descriptor, childSerializers and the when branches in deserialize
 * must list the elements in the same index order. Element names come from a seventeen-slot string
 * table decoded when the object initializes, and that table must be built before __descriptor.
 * serialize delegates to AppSettings2.write. deserialize gathers values into locals plus a
 * presence mask, then passes both to AppSettings2's marker constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.nullable
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.IntSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import com.jetbrains.toolbox.model.AppSettingsSerializer
import com.jetbrains.toolbox.model.AppearanceSettingsSerializer
import com.jetbrains.toolbox.model.AppSettings
import com.jetbrains.toolbox.model.AppearanceSettings
import com.jetbrains.toolbox.model.Label
import com.jetbrains.toolbox.model.LabelSerializer
import com.jetbrains.toolbox.model.Limits
import com.jetbrains.toolbox.model.LimitsSerializer
import com.jetbrains.toolbox.model.NotificationSettings
import com.jetbrains.toolbox.model.NotificationSettingsSerializer
import com.jetbrains.toolbox.model.Options
import com.jetbrains.toolbox.model.OptionsSerializer
import com.jetbrains.toolbox.model.Rules
import com.jetbrains.toolbox.model.RulesSerializer
import com.jetbrains.toolbox.model.ServiceConfig
import com.jetbrains.toolbox.model.ServiceConfigSerializer
import com.jetbrains.toolbox.model.UpdateSettings
import com.jetbrains.toolbox.model.UpdateSettingsSerializer

object SettingsSerializer2 : GeneratedSerializer<AppSettings2> {
    private val strings: Array<String> = arrayOfNulls<String>(17).let { table ->
        val count = table.unpack(0, "", 8, 10)
        // This call starts at the slot the first call returned, and together the two calls must
        // fill all seventeen slots before the cast.
        table.unpack(count, "", 28, 18)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    override val descriptor: SerialDescriptor get() = __descriptor
    /**
     * The element index is the order of the addElement calls, not the string slot: strings[12]
     * names element 1 and strings[2] names element 11. Each true marks the element optional, so
     * input may omit it.
     */
    private val __descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[9], this, 13).also {
        it.addElement(strings[0], true)
        it.addElement(strings[12], true)
        it.addElement(strings[13], true)
        it.addElement(strings[15], true)
        it.addElement(strings[10], true)
        it.addElement(strings[3], true)
        it.addElement(strings[16], true)
        it.addElement(strings[6], true)
        it.addElement(strings[11], true)
        it.addElement(strings[7], true)
        it.addElement(strings[8], true)
        it.addElement(strings[2], true)
        it.addElement(strings[14], true)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Position k is the serializer for element k. Element 2 alone accepts null through the
        // nullable wrapper, and elements 1 and 3 are primitive.
        return arrayOf(AppSettingsSerializer,
            BooleanSerializer,
            StringSerializer.nullable,
            IntSerializer,
            ServiceConfigSerializer,
            RulesSerializer,
            LimitsSerializer,
            OptionsSerializer,
            AppearanceSettingsSerializer,
            UpdateSettingsSerializer,
            NotificationSettingsSerializer,
            LabelSerializer,
            ExtraInfoSerializer)
    }

    override fun serialize(encoder: Encoder, value: AppSettings2) {
        val desc = __descriptor
        val compositeOutput = encoder.beginStructure(desc)
        AppSettings2.write(value, compositeOutput, desc)
        compositeOutput.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): AppSettings2 {
        val desc = __descriptor
        // Bit k is set once element k is read; for example, reading only elements 1 and 3 leaves
        // seen = 0x2 or 0x8 = 0xA.
        var seen = 0
        var item_0: AppSettings? = null
        // Absent elements keep these starting values (false, 0 or null), so only the mask
        // separates a value that was read from one that was never read.
        var item_1 = false
        var item_2: String? = null
        var item_3 = 0
        var item_4: ServiceConfig? = null
        var item_5: Rules? = null
        var item_6: Limits? = null
        var item_7: Options? = null
        var item_8: AppearanceSettings? = null
        var item_9: UpdateSettings? = null
        var item_10: NotificationSettings? = null
        var item_11: Label? = null
        var item_12: ExtraInfo? = null
        val compositeDecoder = decoder.beginStructure(desc)
        // When the decoder delivers every element in index order, each one is read once with no
        // index lookups.
        if (compositeDecoder.decodeSequentially()) {
            item_0 = compositeDecoder.decodeSerializableElement(desc, 0, AppSettingsSerializer)
            item_1 = compositeDecoder.decodeBooleanElement(desc, 1)
            item_2 = compositeDecoder.decodeNullableSerializableElement(desc, 2, StringSerializer)
            item_3 = compositeDecoder.decodeIntElement(desc, 3)
            item_4 = compositeDecoder.decodeSerializableElement(desc, 4, ServiceConfigSerializer)
            item_5 = compositeDecoder.decodeSerializableElement(desc, 5, RulesSerializer)
            item_6 = compositeDecoder.decodeSerializableElement(desc, 6, LimitsSerializer)
            item_7 = compositeDecoder.decodeSerializableElement(desc, 7, OptionsSerializer)
            item_8 = compositeDecoder.decodeSerializableElement(desc, 8, AppearanceSettingsSerializer)
            item_9 = compositeDecoder.decodeSerializableElement(desc, 9, UpdateSettingsSerializer)
            item_10 = compositeDecoder.decodeSerializableElement(desc, 10, NotificationSettingsSerializer)
            item_11 = compositeDecoder.decodeSerializableElement(desc, 11, LabelSerializer)
            item_12 = compositeDecoder.decodeSerializableElement(desc, 12, ExtraInfoSerializer)
            // Int.MAX_VALUE sets every bit, so all thirteen elements count as present.
            seen = Int.MAX_VALUE
        } else {
            loop@  while (true) {
                // Elements may arrive in any order or not at all; each branch stores its value and
                // sets its own bit, and an unknown index throws.
                when (val index = compositeDecoder.decodeElementIndex(desc)) {
                    -1 -> break@loop

                    0 -> {
                        // Passing item_0 gives the serializer any value already read for a
                        // repeated element 0; the other object elements do the same.
                        item_0 = compositeDecoder.decodeSerializableElement(desc,
                            0, AppSettingsSerializer, item_0)
                        seen = seen or 0x1
                    }

                    1 -> {
                        // Primitive elements take no earlier value, so a repeated element simply
                        // overwrites the previous one.
                        item_1 = compositeDecoder.decodeBooleanElement(desc, 1)
                        seen = seen or 0x2
                    }

                    2 -> {
                        // Element 2 may decode to null while its bit is still set, so null here
                        // does not mean absent.
                        item_2 =
                            compositeDecoder.decodeNullableSerializableElement(
                                desc, 2, StringSerializer, item_2)
                        seen = seen or 0x4
                    }

                    3 -> {
                        item_3 = compositeDecoder.decodeIntElement(desc, 3)
                        seen = seen or 0x8
                    }

                    4 -> {
                        item_4 = compositeDecoder.decodeSerializableElement(desc,
                            4, ServiceConfigSerializer, item_4)
                        seen = seen or 0x10
                    }

                    5 -> {
                        item_5 = compositeDecoder.decodeSerializableElement(desc,
                            5, RulesSerializer, item_5)
                        seen = seen or 0x20
                    }

                    6 -> {
                        item_6 = compositeDecoder.decodeSerializableElement(desc,
                            6, LimitsSerializer, item_6)
                        seen = seen or 0x40
                    }

                    7 -> {
                        item_7 = compositeDecoder.decodeSerializableElement(desc,
                            7, OptionsSerializer, item_7)
                        seen = seen or 0x80
                    }

                    8 -> {
                        item_8 =
                            compositeDecoder.decodeSerializableElement(desc,
                                8, AppearanceSettingsSerializer, item_8)
                        seen = seen or 0x100
                    }

                    9 -> {
                        item_9 = compositeDecoder.decodeSerializableElement(desc,
                            9, UpdateSettingsSerializer, item_9)
                        seen = seen or 0x200
                    }

                    10 -> {
                        item_10 =
                            compositeDecoder.decodeSerializableElement(desc,
                                10, NotificationSettingsSerializer, item_10)
                        // 0x400 is 1 shl 10, the bit for element 10.
                        seen = seen or 0x400
                    }

                    11 -> {
                        item_11 = compositeDecoder.decodeSerializableElement(desc,
                            11, LabelSerializer, item_11)
                        seen = seen or 0x800
                    }

                    12 -> {
                        item_12 = compositeDecoder.decodeSerializableElement(desc,
                            12, ExtraInfoSerializer, item_12)
                        seen = seen or 0x1000
                    }

                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed only after all reads, before the result is built.
        compositeDecoder.endStructure(desc)
        // The mask comes first and the trailing null fills the marker parameter; the thirteen
        // values follow in index order.
        return AppSettings2(seen,
            item_0,
            item_1,
            item_2,
            item_3,
            item_4,
            item_5,
            item_6,
            item_7,
            item_8,
            item_9,
            item_10,
            item_11,
            item_12,
            null)
    }

    // Each entry of the blob is a length char followed by that many enciphered chars
    private fun Array<String?>.unpack(start: Int, blob: String, firstLength: Int, key: Int): Int {
        var count = start
        var length = firstLength
        var offset = 0
        while (true) {
            this[count++] = blob.substring(offset, offset + length).decode(key)
            offset += length
            // Returns the next free slot, which is start plus the number of entries read.
            if (offset >= blob.length) return count
            // The char after each entry gives the next entry's length by its code.
            length = blob[offset].code
            offset++
        }
    }

    private fun String.decode(key: Int): String {
        val chars = toCharArray()
        // A one-char string gets an extra XOR with 0x67 here before the loop XORs it again.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x67).toChar()
        for (index in chars.indices) {
            // The mask cycles with period seven; for example, index 8 uses 8 % 7 = 1, so mask 51.
            val mask = when (index % 7) {
                0 -> 64
                1 -> 51
                2 -> 33
                3 -> 5
                4 -> 69
                5 -> 117
                else -> 103
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // intern makes equal decoded strings share one instance.
        return String(chars).intern()
    }

}
