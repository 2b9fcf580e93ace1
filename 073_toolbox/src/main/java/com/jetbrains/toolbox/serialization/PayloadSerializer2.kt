/*
 * Converts ProductDescriptor to and from any kotlinx.serialization format, in the same shape the
 * compiler plugin generates. When the object loads, an initializer builds a pool of fifteen
 * strings, and the descriptor then uses them for its serial name and its eleven element names.
 * serialize passes the element writes to ProductDescriptor.write between beginStructure and
 * endStructure. deserialize reads the elements either in one fixed order or by index, and records
 * which ones arrived in a bitmask that it passes to the ProductDescriptor constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object PayloadSerializer2 : GeneratedSerializer<ProductDescriptor> {

    /**
     * Filled once in init and only read by index afterwards; descriptor is initialized later in
     * declaration order, so the pool is ready when the element names are looked up.
     */
    private val STRINGS: Array<String>

    init {
        // Decodes the string pool holding the descriptor name and the element names
        val strArr = arrayOfNulls<String>(15)
        // Index of the next free slot in the fifteen-slot array.
        var count = 0
        var pool = ""
        var poolLength = "".length
        // Length of the first chunk; each later chunk's length is read from the character just
        // before it.
        var chunkLength = '\u000c'.code
        var offset = -1
        var key = 9
        var lastPool = false
        while (true) {
            // Steps past the length character so the substring starts at the chunk's first
            // character.
            offset++
            strArr[count++] = decode(key, mask(pool.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < poolLength) {
                chunkLength = pool[offset].code
                continue
            }
            // When the first pool runs out, the loop switches to a second pool with its own first
            // length and key 64, and stops after that pool is used up.
            if (lastPool) break
            pool = ""
            poolLength = "".length
            chunkLength = '\b'.code
            offset = -1
            key = 64
            lastPool = true
        }
        // The unchecked cast needs every slot to have been filled by the loop above.
        STRINGS = strArr as Array<String>
    }

    /**
     * 11 is the element count; the second addElement argument marks an element optional, so only
     * indices 2, 3 and 8 may be missing from the input.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(STRINGS[1], this, 11).apply {
        addElement(STRINGS[4], false)
        addElement(STRINGS[10], false)
        addElement(STRINGS[7], true)
        addElement(STRINGS[5], true)
        addElement(STRINGS[6], false)
        addElement(STRINGS[0], false)
        addElement(STRINGS[9], false)
        addElement(STRINGS[13], false)
        addElement(STRINGS[3], true)
        addElement(STRINGS[8], false)
        addElement(STRINGS[14], false)
    }

    override fun serialize(encoder: Encoder, obj: ProductDescriptor) {
        val compositeOutput = encoder.beginStructure(descriptor)
        ProductDescriptor.write(obj, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ProductDescriptor {
        val reader = decoder.beginStructure(descriptor)
        var id: String? = null
        var productInfo: ProductInfo? = null
        var isFree: Boolean = false
        var isCustomer: Boolean = false
        var callbackUrl: String? = null
        var buildInfo: BuildInfo? = null
        var instance: String? = null
        var items: List<*>? = null
        var vmOptions: List<String>? = null
        var launcher: ProductDescriptor2? = null
        var status: StatusWrapper? = null
        // Presence bitmask where element i sets bit 1 shl i; for example, element 4 sets 16 and
        // element 10 sets 1024.
        var input: Int = 0

        // Formats that promise every element in declared order skip index lookup; Int.MAX_VALUE
        // sets every bit so all elements count as present.
        if (reader.decodeSequentially()) {
            id = reader.decodeStringElement(descriptor, 0)
            productInfo = reader.decodeSerializableElement(descriptor, 1, ItemSerializer2)
            isFree = reader.decodeBooleanElement(descriptor, 2)
            isCustomer = reader.decodeBooleanElement(descriptor, 3)
            callbackUrl = reader.decodeStringElement(descriptor, 4)
            buildInfo = reader.decodeNullableSerializableElement(descriptor, 5, BuildInfoSerializer)
            instance = reader.decodeStringElement(descriptor, 6)
            items = reader.decodeSerializableElement(descriptor, 7, ListSerializer(WrapperSerializer))
            vmOptions = reader.decodeSerializableElement(descriptor, 8, ListSerializer(StringSerializer))
            launcher = reader.decodeNullableSerializableElement(descriptor, 9, ProductDescriptorSerializer)
            status = reader.decodeSerializableElement(descriptor, 10, ProductConfigSerializer)
            input = Int.MAX_VALUE
        } else loop@ while (true) {
            // Index-driven path: elements may arrive in any order or be absent, and an index
            // outside 0..10 raises UnknownFieldException.
            when (val index = reader.decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> break@loop
                0 -> {
                    id = reader.decodeStringElement(descriptor, 0)
                    input = input or 1
                }
                1 -> {
                    // Passing the earlier value lets a repeated key be decoded against what was
                    // already read instead of from scratch.
                    productInfo = reader.decodeSerializableElement(descriptor, 1, ItemSerializer2, productInfo)
                    input = input or 2
                }
                2 -> {
                    isFree = reader.decodeBooleanElement(descriptor, 2)
                    input = input or 4
                }
                3 -> {
                    isCustomer = reader.decodeBooleanElement(descriptor, 3)
                    input = input or 8
                }
                4 -> {
                    callbackUrl = reader.decodeStringElement(descriptor, 4)
                    input = input or 16
                }
                5 -> {
                    buildInfo = reader.decodeNullableSerializableElement(descriptor, 5, BuildInfoSerializer, buildInfo)
                    input = input or 32
                }
                6 -> {
                    instance = reader.decodeStringElement(descriptor, 6)
                    input = input or 64
                }
                7 -> {
                    items = reader.decodeSerializableElement(descriptor, 7, ListSerializer(WrapperSerializer), items)
                    input = input or 128
                }
                8 -> {
                    vmOptions = reader.decodeSerializableElement(descriptor, 8, ListSerializer(StringSerializer), vmOptions)
                    input = input or 256
                }
                9 -> {
                    launcher = reader.decodeNullableSerializableElement(descriptor, 9, ProductDescriptorSerializer, launcher)
                    input = input or 512
                }
                10 -> {
                    status = reader.decodeSerializableElement(descriptor, 10, ProductConfigSerializer, status)
                    input = input or 1024
                }
                else -> throw UnknownFieldException(index)
            }
        }

        // Closes the structure before building the object, so the decoder's input has been fully
        // consumed.
        reader.endStructure(descriptor)
        // The presence mask goes first so the constructor can tell absent elements apart from ones
        // that were decoded with default-looking values.
        return ProductDescriptor(input, id, productInfo, isFree, isCustomer, callbackUrl, buildInfo, instance, items, vmOptions, launcher, status, null)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        // Uses the interface default, which supplies no type-parameter serializers.
        return super.typeParametersSerializers()
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Order must match the element indices; entries 5 and 9 are nullable to match the
        // decodeNullableSerializableElement calls.
        return arrayOf(StringSerializer, ItemSerializer2, BooleanSerializer, BooleanSerializer, StringSerializer, BuildInfoSerializer.nullable, StringSerializer, ListSerializer(WrapperSerializer), ListSerializer(StringSerializer), ProductDescriptorSerializer.nullable, ProductConfigSerializer)
    }

    /**
     * Only chunks shorter than two characters are changed here, by XOR of their character with
     * 0x6a; longer chunks pass through unchanged.
     */
    private fun mask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6a).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key xor a salt chosen by index mod 7; for example, index 8
     * gives 8 % 7 = 1 and salt 107, so with key 9 the mask is 9 xor 107 = 98. The result is
     * interned so equal names share one instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 99
                1 -> 107
                2 -> 56
                3 -> 34
                4 -> 87
                5 -> 24
                else -> 106
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
