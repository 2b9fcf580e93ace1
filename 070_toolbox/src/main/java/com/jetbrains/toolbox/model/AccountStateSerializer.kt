/*
 * Serializes and deserializes AccountState with kotlinx.serialization as a structure of twelve
 * elements. At object initialization a string table is built by unpacking and XOR-decoding packed
 * blocks, and the descriptor takes its serial name and element names from that table by index.
 * serialize brackets AccountState.write between beginStructure and endStructure. deserialize reads
 * elements either in order or by index, records each element it reads in a bit mask, and hands
 * that mask with the values to the AccountState constructor. childSerializers supplies one
 * serializer per element, in the same index order as the descriptor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.auth.TokenInfo
import com.jetbrains.toolbox.auth.TokenInfoSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.LongSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object AccountStateSerializer : GeneratedSerializer<AccountState> {
    /**
     * Object properties initialize in textual order, so this table must stay above descriptor,
     * which reads it by index. The two unpack calls fill the sixteen slots in sequence, and the
     * final cast treats every slot as filled.
     */
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(16)
        var count = 0
        // Each block holds chunks; every chunk after the first is preceded by its length
        fun unpack(packed: String, firstLength: Int, key: Int) {
            var length = firstLength
            // Starting at -1 makes the increment at the top of the loop land on 0 for the first
            // chunk; on later passes the same increment skips the length character. Example: with
            // firstLength 12 the first chunk is 0..11, offset becomes 12, the length is read from
            // character 12, and the next chunk starts at 13.
            var offset = -1
            while (true) {
                offset++
                result[count++] = decode(key, packed.substring(offset, offset + length))
                offset += length
                if (offset >= packed.length) break
                // The character's code point is used directly as the next chunk's length.
                length = packed[offset].code
            }
        }
        // Each block is decoded with its own key.
        unpack("", 12, 12)
        unpack("", 7, 108)
        result as Array<String>
    }

    override val descriptor: SerialDescriptor = run {
        // The element count 12 must equal the number of addElement calls and the size of
        // childSerializers.
        PluginGeneratedSerialDescriptor(strings[8], this, 12).apply {
            // The call order fixes element indices 0 to 11 used by deserialize. The flag marks an
            // element optional: the first four are required and the remaining eight are optional.
            addElement(strings[1], false)
            addElement(strings[9], false)
            addElement(strings[12], false)
            addElement(strings[11], false)
            addElement(strings[5], true)
            addElement(strings[7], true)
            addElement(strings[15], true)
            addElement(strings[14], true)
            addElement(strings[2], true)
            addElement(strings[6], true)
            addElement(strings[0], true)
            addElement(strings[4], true)
        }
    }

    override fun serialize(encoder: Encoder, value: AccountState) {
        val output = encoder.beginStructure(descriptor)
        // AccountState.write emits the individual elements inside the structure opened here.
        AccountState.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): AccountState {
        // Each local keeps its null, 0 or false start value when its element is not read.
        var packageType: OperatingSystem? = null
        var licensedTo: PackageType? = null
        var deprecatedLicense: String? = null
        var endDate = 0L
        var additionalInfo: TokenInfo? = null
        var tokenInfo: List<ItemAnchor>? = null
        var newLicenseDetails = 0
        var daysLeft: String? = null
        var subscriptionCancelDetails: List<String>? = null
        var packageName: JsonObject? = null
        var isOwner = false
        var accountOwnerUserData: JsonObject? = null
        // One bit per element that was read
        var bitMask = 0
        val input = decoder.beginStructure(descriptor)
        // When the format reports sequential decoding, every element arrives in index order, so
        // each is read exactly once without asking for indices.
        if (input.decodeSequentially()) {
            packageType = (input.decodeSerializableElement(descriptor, 0, EnumSerializer2) as OperatingSystem)
            licensedTo = (input.decodeSerializableElement(descriptor, 1, BillingPeriodSerializer) as PackageType)
            deprecatedLicense = input.decodeStringElement(descriptor, 2)
            endDate = input.decodeLongElement(descriptor, 3)
            additionalInfo = (input.decodeNullableSerializableElement(descriptor, 4, TokenInfoSerializer) as TokenInfo?)
            tokenInfo = (input.decodeSerializableElement(descriptor, 5, ArrayListSerializer(ItemSerializer2)) as List<ItemAnchor>)
            newLicenseDetails = input.decodeIntElement(descriptor, 6)
            daysLeft = input.decodeStringElement(descriptor, 7)
            subscriptionCancelDetails = (input.decodeSerializableElement(descriptor, 8, ArrayListSerializer(StringSerializer)) as List<String>)
            packageName = (input.decodeNullableSerializableElement(descriptor, 9, JsonObjectSerializer) as JsonObject?)
            isOwner = input.decodeBooleanElement(descriptor, 10)
            accountOwnerUserData = (input.decodeNullableSerializableElement(descriptor, 11, JsonObjectSerializer) as JsonObject?)
            // Int.MAX_VALUE has all low bits set, so all twelve elements count as present.
            bitMask = Int.MAX_VALUE
        } else {
            // Otherwise the decoder yields indices in any order until -1, and an index outside 0
            // to 11 throws UnknownFieldException.
            loop@ while (true) {
                when (val i = input.decodeElementIndex(descriptor)) {
                    0 -> {
                        // The earlier value is passed in, so a repeated element is decoded with
                        // the prior result available to the serializer.
                        packageType = (input.decodeSerializableElement(descriptor, 0, EnumSerializer2, packageType) as OperatingSystem)
                        // Element i sets bit 1 shl i. Example: reading only elements 0 and 3 gives
                        // 1 or 8 = 9.
                        bitMask = bitMask or 1
                    }

                    1 -> {
                        licensedTo = (input.decodeSerializableElement(descriptor, 1, BillingPeriodSerializer, licensedTo) as PackageType)
                        bitMask = bitMask or 2
                    }

                    2 -> {
                        deprecatedLicense = input.decodeStringElement(descriptor, 2)
                        bitMask = bitMask or 4
                    }

                    3 -> {
                        endDate = input.decodeLongElement(descriptor, 3)
                        bitMask = bitMask or 8
                    }

                    4 -> {
                        additionalInfo = (input.decodeNullableSerializableElement(descriptor, 4, TokenInfoSerializer, additionalInfo) as TokenInfo?)
                        bitMask = bitMask or 16
                    }

                    5 -> {
                        tokenInfo = (input.decodeSerializableElement(descriptor, 5, ArrayListSerializer(ItemSerializer2), tokenInfo) as List<ItemAnchor>)
                        bitMask = bitMask or 32
                    }

                    6 -> {
                        newLicenseDetails = input.decodeIntElement(descriptor, 6)
                        bitMask = bitMask or 64
                    }

                    7 -> {
                        daysLeft = input.decodeStringElement(descriptor, 7)
                        bitMask = bitMask or 128
                    }

                    8 -> {
                        subscriptionCancelDetails =
                            (input.decodeSerializableElement(descriptor, 8, ArrayListSerializer(StringSerializer), subscriptionCancelDetails) as List<String>)

                        bitMask = bitMask or 256
                    }

                    9 -> {
                        packageName = (input.decodeNullableSerializableElement(descriptor, 9, JsonObjectSerializer, packageName) as JsonObject?)
                        bitMask = bitMask or 512
                    }

                    10 -> {
                        isOwner = input.decodeBooleanElement(descriptor, 10)
                        bitMask = bitMask or 1024
                    }

                    11 -> {
                        accountOwnerUserData =
                            (input.decodeNullableSerializableElement(descriptor, 11, JsonObjectSerializer, accountOwnerUserData) as JsonObject?)

                        bitMask = bitMask or 2048
                    }

                    -1 -> break@loop
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        input.endStructure(descriptor)
        // The mask goes first, followed by the twelve values in index order, so the constructor
        // can tell which elements were read.
        return AccountState(
            bitMask,
            packageType,
            licensedTo,
            deprecatedLicense,
            endDate,
            additionalInfo,
            tokenInfo,
            newLicenseDetails,
            daysLeft,
            subscriptionCancelDetails,
            packageName,
            isOwner,
            accountOwnerUserData,
            null
        )
    }

    /**
     * Entries must follow descriptor index order. The nullable wrappers at indices 4, 9 and 11
     * match the decodeNullableSerializableElement calls for those indices.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(
            EnumSerializer2,
            BillingPeriodSerializer,
            StringSerializer,
            LongSerializer,
            TokenInfoSerializer.nullable,
            ArrayListSerializer(ItemSerializer2),
            IntSerializer,
            StringSerializer,
            ArrayListSerializer(StringSerializer),
            JsonObjectSerializer.nullable,
            BooleanSerializer,
            JsonObjectSerializer.nullable
        )
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    // XOR-decodes one chunk with the given key and a 7-step mask
    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        // A one-character chunk gets an extra XOR with 0x73 before the loop, so it is XORed twice.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x73).toChar()
        }
        for (i in chars.indices) {
            // The mask depends only on position modulo 7. Example: position 8 gives 8 % 7 = 1, so
            // the mask is 108.
            val mask = when (i % 7) {
                0 -> 86
                1 -> 108
                2 -> 95
                3 -> 73
                4 -> 104
                5 -> 21
                else -> 115
            }
            // Example: key 12 at position 0 gives 12 xor 86 = 90, and the character's code is
            // XORed with 90.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the canonical instance, so equal decoded names share one object.
        return String(chars).intern()
    }
}
