/*
 * Builds a serializer over EncodableBase from a serial name, the base class, and two parallel
 * arrays of 13 concrete message classes and 13 serializers. serialName is computed once, when the
 * companion initializes, by running prepare and then decode. Each call to createSerializer returns
 * a new instance.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.HB

import kotlin.jvm.internal.DefaultConstructorMarker

class PolymorphicMessageSerializers private constructor() {
    /**
     * Public entry to the private no-argument constructor; the marker argument is not used.
     */
    constructor(marker: DefaultConstructorMarker?) : this()

    fun createSerializer(): Gj<EncodableBase> {
        // Both arrays hold 13 entries. The tenth entries are ConnectionMessage::class and
        // FeedStateSerializer2.instance, and the fourth are VersionCheckMessage::class and
        // DetailStateSerializer.instance, so reordering one array without the other changes which
        // serializer sits beside which class.
        return HB<EncodableBase>(
            serialName,
            EncodableBase::class,
            arrayOf(
                ConnectionDetails::class,
                ReleaseInfo::class,
                SingleKey::class,
                VersionCheckMessage::class,
                FlagWithValue::class,
                ChannelSettings::class,
                ConfigSnapshot::class,
                SingleValue::class,
                ContainerWrapper::class,
                ConnectionMessage::class,
                ItemWrapper::class,
                AppSettings::class,
                ConfigEntry::class
            ),
            arrayOf<Gj<out EncodableBase>>(
                SettingsSerializer.INSTANCE,
                ReleaseInfoSerializer.instance,
                SingleKeySerializer.INSTANCE,
                DetailStateSerializer.instance,
                DataSerializer.INSTANCE,
                ChannelSettingsSerializer.INSTANCE,
                StorageDataSerializer.instance,
                SingleValueSerializer.INSTANCE,
                ContainerWrapperSerializer.INSTANCE,
                FeedStateSerializer2.instance,
                FeedStateSerializer.INSTANCE,
                RecordSerializer.INSTANCE,
                PayloadSerializer3.INSTANCE
            )
        )
    }

    protected companion object {
        private val serialName: String = decode(62, prepare(""))

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character input gets this XOR with 0x4b before decode applies its own.
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // With key 62, index 0 is XORed with 62 xor 77 = 115, and every seventh index
                // repeats that mask.
                val mask = when (index % 7) {
                    0 -> 77
                    1 -> 110
                    2 -> 79
                    3 -> 123
                    4 -> 102
                    5 -> 43
                    else -> 75
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
