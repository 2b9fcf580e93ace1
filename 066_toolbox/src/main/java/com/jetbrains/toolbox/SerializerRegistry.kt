/*
 * Builds the polymorphic serializer for AbstractAction by pairing each listed subclass with a
 * serializer. Subclasses that are singletons get an ObjectSerializer, whose serial name comes from
 * an eighteen-entry string table that the companion decodes when it is first used. The other
 * subclasses use dedicated serializer objects such as JsonPayloadSerializer2 and
 * StringPairSerializer. Each call to getSerializer builds a new SealedClassSerializer, and when
 * SerializableBase.getDecodedStrings() returns non-null, the call also raises AbstractAction's
 * check count by one.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer

/**
 * The private constructor means only code in this class and its companion can create an instance.
 */
class SerializerRegistry private constructor() {

    // Subclasses and their serializers are matched by position.
    fun getSerializer(): KSerializer<AbstractAction> {
        // Used only in the null check after the serializer is built.
        val decodedStrings = SerializableBase.getDecodedStrings()
        val strings = Companion.strings

        // The two arrays must line up one to one. Each holds 52 entries. For example, FusEvent at
        // position 18 pairs with JsonPayloadSerializer2, and DowngradeApplication at position 40
        // pairs with StringPairSerializer. The base serial name uses strings[15], and the
        // seventeen ObjectSerializer names use the other indices from 0 to 17, each index exactly
        // once. Reordering either array without the other attaches serializers to the wrong
        // subclasses.
        val sealedSerializer = SealedClassSerializer(
            strings[15],
            AbstractAction::class,
            arrayOf(
                FirstSingletonAction::class,
                SecondSingletonAction::class,
                FirstPayloadAction::class,
                ThirdSingletonAction::class,
                SecondPayloadAction::class,
                FourthSingletonAction::class,
                FifthSingletonAction::class,
                SixthSingletonAction::class,
                SeventhSingletonAction::class,
                ThirdPayloadAction::class,
                NullableTextPayload::class,
                TextPayload::class,
                SingleStringPayload::class,
                EighthSingletonAction::class,
                NinthSingletonAction::class,
                FourthPayloadAction::class,
                TenthSingletonAction::class,
                FusEvent::class,
                EleventhSingletonAction::class,
                TwelfthSingletonAction::class,
                FifthPayloadAction::class,
                SixthPayloadAction::class,
                FlaggedString::class,
                ThirteenthSingletonAction::class,
                FourteenthSingletonAction::class,
                StringHolder::class,
                PrivacyPolicyState::class,
                FifteenthSingletonAction::class,
                TextJson::class,
                TextToggle::class,
                TextFlag::class,
                JsonPayload::class,
                StringPayload::class,
                OtherStringPair::class,
                SeventhPayloadAction::class,
                JsonEnvelope::class,
                EighthPayloadAction::class,
                SixteenthSingletonAction::class,
                NamePair::class,
                DowngradeApplication::class,
                NinthPayloadAction::class,
                TenthPayloadAction::class,
                JsonObjectHolder::class,
                ListWrapper::class,
                ItemList::class,
                EleventhPayloadAction::class,
                NamedList::class,
                TripleStringPayload::class,
                TwoStringPayload::class,
                PayloadEnvelope::class,
                TwelfthPayloadAction::class,
                SeventeenthSingletonAction::class
            ),
            arrayOf(
                ObjectSerializer(strings[5], FirstSingletonAction),
                ObjectSerializer(strings[9], SecondSingletonAction),
                FirstPayloadActionSerializer,
                ObjectSerializer(strings[7], ThirdSingletonAction),
                SecondPayloadActionSerializer,
                ObjectSerializer(strings[12], FourthSingletonAction),
                ObjectSerializer(strings[2], FifthSingletonAction),
                ObjectSerializer(strings[3], SixthSingletonAction),
                ObjectSerializer(strings[10], SeventhSingletonAction),
                ThirdPayloadActionSerializer,
                NullableTextPayloadSerializer,
                TextPayloadSerializer,
                SingleStringPayloadSerializer,
                ObjectSerializer(strings[17], EighthSingletonAction),
                ObjectSerializer(strings[13], NinthSingletonAction),
                FourthPayloadActionSerializer,
                ObjectSerializer(strings[14], TenthSingletonAction),
                JsonPayloadSerializer2,
                ObjectSerializer(strings[6], EleventhSingletonAction),
                ObjectSerializer(strings[1], TwelfthSingletonAction),
                FifthPayloadActionSerializer,
                SixthPayloadActionSerializer,
                FlaggedStringSerializer,
                ObjectSerializer(strings[16], ThirteenthSingletonAction),
                ObjectSerializer(strings[11], FourteenthSingletonAction),
                StringHolderSerializer,
                BooleanPairSerializer,
                ObjectSerializer(strings[4], FifteenthSingletonAction),
                TextJsonSerializer,
                TextToggleSerializer,
                TextFlagSerializer,
                JsonPayloadSerializer,
                StringPayloadSerializer,
                StringPairSerializer2,
                SeventhPayloadActionSerializer,
                JsonEnvelopeSerializer,
                EighthPayloadActionSerializer,
                ObjectSerializer(strings[0], SixteenthSingletonAction),
                NamePairSerializer,
                StringPairSerializer,
                NinthPayloadActionSerializer,
                TenthPayloadActionSerializer,
                JsonObjectHolderSerializer,
                ListWrapperSerializer,
                ItemListSerializer,
                EleventhPayloadActionSerializer,
                NamedListSerializer,
                TripleStringPayloadSerializer,
                TwoStringPayloadSerializer,
                PayloadEnvelopeSerializer,
                TwelfthPayloadActionSerializer,
                ObjectSerializer(strings[8], SeventeenthSingletonAction)
            )
        )

        // Because a new serializer is built on every call, the count goes up once for each call
        // made while the table is non-null.
        decodedStrings?.let { AbstractAction.setCheckCount(AbstractAction.getCheckCount() + 1) }
        return sealedSerializer
    }

    companion object {
        // Decodes the string table from two length-prefixed parts, each with its own key.
        private val strings: Array<String> = run {
            // Has eighteen slots, one for each index used in getSerializer, and the chunks must
            // fill them all for the cast below to hold.
            val decoded = arrayOfNulls<String>(18)
            var stringIdx = 0
            var encoded = ""
            var startIdx = -1
            // The first part starts with a chunk of 30 characters and key 123. After that, each
            // chunk's length is the code of the character before it.
            var chunkLength = 30
            var key = 123
            var secondPart = false

            while (true) {
                startIdx++
                decoded[stringIdx++] = decode(key, prepare(encoded.substring(startIdx, startIdx + chunkLength)))
                startIdx += chunkLength
                if (startIdx < encoded.length) {
                    // For example, a character with code 9 at position 40 makes the next chunk
                    // cover positions 41 through 49.
                    chunkLength = encoded[startIdx].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // The second part restarts at a length of 14 with key 57. The loop ends once that
                // part runs out.
                encoded = ""
                chunkLength = 14
                startIdx = -1
                key = 57
                secondPart = true
            }

            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        /**
         * Only a single-character chunk is changed, by XORing it with 0x21.
         */
        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        /**
         * The key for each character is key xor a mask that cycles every seven positions. For
         * example, with key 123, position 3 uses mask 83, which gives 40.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (charIdx in chars.indices) {
                val mask = when (charIdx % 7) {
                    0 -> 13
                    1 -> 115
                    2 -> 32
                    3 -> 83
                    4 -> 78
                    5 -> 53
                    else -> 33
                }
                chars[charIdx] = (chars[charIdx].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
