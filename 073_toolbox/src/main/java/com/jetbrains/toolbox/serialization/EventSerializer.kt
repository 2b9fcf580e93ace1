/*
 * Converts UpdateInfo to and from an encoded form made of eleven elements. The init block builds a
 * string table by XOR-ing length-prefixed chunks, then uses its entries as the descriptor's serial
 * name and element names, marking the last three elements optional. a() returns one child
 * serializer per element in descriptor order. serialize delegates field output to
 * UpdateInfo.write. deserialize either reads every element in fixed order or loops over the
 * indices the decoder reports, recording each one in a bit mask that goes to the UpdateInfo
 * constructor. Element order must stay the same across the descriptor, a() and both decode
 * branches.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.a.FH
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.ArrayListSerializer
import c.b.d.GeneratedSerializer
import c.b.d.LongSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer
import com.jetbrains.toolbox.auth.AuthToken
import com.jetbrains.toolbox.auth.AuthTokenSerializer

object EventSerializer : GeneratedSerializer<UpdateInfo> {
    /**
     * Filled once in init; descriptor names are looked up from it by index.
     */
    private val strings: Array<String>
    override val descriptor: SerialDescriptor

    init {
        // Decode the string table: two blocks of length-prefixed chunks, each block with its own key
        val table = Array(15) { "" }
        // count is the next free slot of the 15-entry table, shared by both blocks.
        var count = 0
        var encoded = ""
        var length = encoded.length
        // Only the first chunk's length is set here; each later length is read from the character
        // just after the previous chunk.
        var chunkLength = '\u0007'.code
        // Starts at -1 because the loop increments index before taking each substring, so the
        // first chunk begins at 0.
        var index = -1
        var key = 109
        var lastBlock = false
        // Each pass decodes one chunk. When the current block is used up, the loop stops if it was
        // the second block, or otherwise switches to the second block with its own first length
        // and key.
        while (true) {
            index++
            val chunk = encoded.substring(index, index + chunkLength)
            table[count++] = decodeString(key, toXorChars(chunk))
            index += chunkLength
            // Example: with a first length of 7 the chunk spans 0..6 and index becomes 7. The
            // character at 7 gives the next length, and after the increment the next chunk starts
            // at 8.
            if (index < length) {
                chunkLength = encoded[index].code
                continue
            }
            if (lastBlock) {
                break
            }
            // Resets for the second block; index returns to -1 for the same pre-increment reason.
            encoded = ""
            length = encoded.length
            chunkLength = '\u0005'.code
            index = -1
            key = 1
            lastBlock = true
        }
        strings = table

        // The serial name comes from the table, and the element count of 11 matches the eleven
        // serializers returned by a().
        val generatedSerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 11)
        generatedSerialDescriptor.addElement(strings[12], false)
        generatedSerialDescriptor.addElement(strings[14], false)
        generatedSerialDescriptor.addElement(strings[8], false)
        generatedSerialDescriptor.addElement(strings[5], false)
        generatedSerialDescriptor.addElement(strings[7], false)
        generatedSerialDescriptor.addElement(strings[6], false)
        generatedSerialDescriptor.addElement(strings[1], false)
        generatedSerialDescriptor.addElement(strings[4], false)
        // Elements 8 to 10 are flagged optional, so input may omit them; in deserialize they stay
        // null when absent.
        generatedSerialDescriptor.addElement(strings[11], true)
        generatedSerialDescriptor.addElement(strings[0], true)
        generatedSerialDescriptor.addElement(strings[9], true)
        descriptor = generatedSerialDescriptor
    }

    /**
     * Child serializers are listed by element index; elements 8 and 10 are passed through FH.a.
     */
    override fun a(): Array<KSerializer<*>> {
        return arrayOf(
            StringSerializer,
            StringSerializer,
            StringSerializer,
            ReleaseChannelSerializer,
            StringSerializer,
            StringSerializer,
            LongSerializer,
            ArrayListSerializer(ActionSerializer),
            FH.a(AuthTokenSerializer),
            ArrayListSerializer(StringSerializer),
            FH.a(SyncPayloadSerializer)
        )
    }

    /**
     * Field output is delegated to UpdateInfo.write, between the calls b and a on the encoder, in
     * that order.
     */
    override fun serialize(encoder: Encoder, value: UpdateInfo) {
        val descriptor = this.descriptor
        val encoder2 = encoder.b(descriptor)
        UpdateInfo.write(value, encoder2, descriptor)
        encoder2.a(descriptor)
    }

    override fun deserialize(decoder: Decoder): UpdateInfo {
        val descriptor = this.descriptor
        // Bit mask of the elements that were read
        var seen = 0
        var string0: String? = null
        var string1: String? = null
        var string2: String? = null
        var releaseChannel: ReleaseChannel? = null
        var string4: String? = null
        var string5: String? = null
        // Defaults to 0 rather than null, so only the mask shows whether element 6 was read.
        var timestamp = 0L
        var events: List<ArgumentPair>? = null
        var authToken: AuthToken? = null
        var stringList: List<String>? = null
        var syncPayload: SyncPayload? = null
        val decoded = decoder.e(descriptor)
        // When decoded.b() is true, every element is read at its fixed index and in order, with no
        // per-element mask bits.
        if (decoded.b()) {
            string0 = decoded.i(descriptor, 0)
            string1 = decoded.i(descriptor, 1)
            string2 = decoded.i(descriptor, 2)
            releaseChannel = decoded.a(descriptor, 3, ReleaseChannelSerializer)
            string4 = decoded.i(descriptor, 4)
            string5 = decoded.i(descriptor, 5)
            timestamp = decoded.f(descriptor, 6)
            events = decoded.a(descriptor, 7, ArrayListSerializer(ActionSerializer))
            authToken = decoded.b(descriptor, 8, AuthTokenSerializer)
            stringList = decoded.a(descriptor, 9, ArrayListSerializer(StringSerializer))
            syncPayload = decoded.b(descriptor, 10, SyncPayloadSerializer)
            // Int.MAX_VALUE has every low bit set, so all eleven presence bits read as set.
            seen = Int.MAX_VALUE
        } else {
            // Otherwise each pass handles one reported index, and -1 ends the loop. Each index
            // sets bit 1 shl index; for example, index 9 sets 0x200.
            while (true) {
                when (val index = decoded.b(descriptor)) {
                    -1 -> break
                    0 -> {
                        string0 = decoded.i(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        string1 = decoded.i(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        string2 = decoded.i(descriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        // Elements 3 and 7 to 10 pass the value read so far as the last argument.
                        releaseChannel = decoded.a(descriptor, 3, ReleaseChannelSerializer, releaseChannel)
                        seen = seen or 8
                    }
                    4 -> {
                        string4 = decoded.i(descriptor, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        string5 = decoded.i(descriptor, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        timestamp = decoded.f(descriptor, 6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        events = decoded.a(descriptor, 7, ArrayListSerializer(ActionSerializer), events)
                        seen = seen or 0x80
                    }
                    8 -> {
                        authToken = decoded.b(descriptor, 8, AuthTokenSerializer, authToken)
                        seen = seen or 0x100
                    }
                    9 -> {
                        stringList = decoded.a(descriptor, 9, ArrayListSerializer(StringSerializer), stringList)
                        seen = seen or 0x200
                    }
                    10 -> {
                        syncPayload = decoded.b(descriptor, 10, SyncPayloadSerializer, syncPayload)
                        seen = seen or 0x400
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }

        // Called after all reads and before the result is built.
        decoded.a(descriptor)
        // Unread elements arrive as null, or as 0 for the timestamp, alongside the mask; the last
        // argument is always null.
        return UpdateInfo(
            seen,
            string0,
            string1,
            string2,
            releaseChannel,
            string4,
            string5,
            timestamp,
            events,
            authToken,
            stringList,
            syncPayload,
            null
        )
    }

    /**
     * Copies s into a char array; only a one-character string gets an extra XOR with 0x13 on its
     * single character.
     */
    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x13).toChar()
        }
        return chars
    }

    /**
     * Each char is XOR-ed with key xor a mask that repeats every seven positions. For example,
     * position 8 gives 8 % 7 = 1, so mask 121 and a factor of key xor 121. The result is interned.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 116
                1 -> 121
                2 -> 83
                3 -> 58
                4 -> 86
                5 -> 48
                else -> 19
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
