/*
 * Serializes ServerInfo as a structure of six string elements, with the serial name and element
 * names taken from a string table built when the object is created. serialize brackets
 * ServerInfo's own write$Self between beginStructure and endStructure. deserialize reads all six
 * elements in order when the decoder allows sequential decoding; otherwise it reads elements by
 * the index the decoder returns and records each one as a bit in a mask. The mask, the six strings
 * and a trailing null are passed to a ServerInfo constructor.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.HM
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object SettingsSerializer : GeneratedSerializer<ServerInfo> {
    override val descriptor: SerialDescriptor
        get() = _descriptor
    private val _descriptor: SerialDescriptor

    /**
     * Property initializers and init blocks run in textual order, so this table must stay above
     * the init block that reads it.
     */
    private val serialNames: Array<String> = nullOutTheEnum()

    init {
        // Element order here fixes indices 0 to 5, and deserialize and childSerializers rely on
        // it. The table entries are taken out of their own order, and each element is added with
        // false.
        val serialDesc = PluginGeneratedSerialDescriptor(serialNames[6], this, 6)
        serialDesc.addElement(serialNames[2], false)
        serialDesc.addElement(serialNames[0], false)
        serialDesc.addElement(serialNames[3], false)
        serialDesc.addElement(serialNames[7], false)
        serialDesc.addElement(serialNames[5], false)
        serialDesc.addElement(serialNames[1], false)
        _descriptor = serialDesc
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return HM.a(this)
    }

    /**
     * endStructure must follow write$Self so the encoder closes the structure it opened.
     */
    override fun serialize(eb: Encoder, obj: ServerInfo) {
        val moshi = eb.beginStructure(_descriptor)
        ServerInfo.`write$Self`(obj, moshi, _descriptor)
        moshi.endStructure(_descriptor)
    }

    override fun deserialize(ed: Decoder): ServerInfo {
        // This value is only tested against null in the loop below and is not passed to
        // ServerInfo.
        val downCast = ProcessInfoRegistry.current()
        var aux = 0
        var s: String? = null
        var s2: String? = null
        var s3: String? = null
        var s4: String? = null
        var s5: String? = null
        var s6: String? = null
        val output = downCast
        val inputStream = ed.beginStructure(_descriptor)
        // In sequential mode the six fields are read by fixed index, and the mask becomes
        // Int.MAX_VALUE, so every bit is set.
        val socket = inputStream.decodeSequentially()
        if (socket) {
            s = inputStream.decodeStringElement(_descriptor, 0)
            s2 = inputStream.decodeStringElement(_descriptor, 1)
            s3 = inputStream.decodeStringElement(_descriptor, 2)
            s4 = inputStream.decodeStringElement(_descriptor, 3)
            s5 = inputStream.decodeStringElement(_descriptor, 4)
            s6 = inputStream.decodeStringElement(_descriptor, 5)
            aux = Int.MAX_VALUE
        }
        var char: Int
        loop@ while (true) {
            // With sequential decoding and a null output, the loop is skipped because all fields
            // are already read.
            if (socket && output == null) {
                break
            }
            // -1 ends the loop, and any other index outside 0 to 5 throws UnknownFieldException.
            char = inputStream.decodeElementIndex(_descriptor)
            if (char == -1) {
                break
            }
            if(char !in 0..5){
                throw UnknownFieldException(char)
            }
            // Each index selects one field and one bit: decoding indices 0 and 2 leaves aux as 1
            // or 4, which is 5.
            for (i in char..5) {
                when (i) {
                    0 -> {
                        s = inputStream.decodeStringElement(_descriptor, 0)
                        aux = aux or 1
                    }

                    1 -> {
                        s2 = inputStream.decodeStringElement(_descriptor, 1)
                        aux = aux or 2
                    }

                    2 -> {
                        s3 = inputStream.decodeStringElement(_descriptor, 2)
                        aux = aux or 4
                    }

                    3 -> {
                        s4 = inputStream.decodeStringElement(_descriptor, 3)
                        aux = aux or 8
                    }

                    4 -> {
                        s5 = inputStream.decodeStringElement(_descriptor, 4)
                        aux = aux or 16
                    }

                    5 -> {
                        s6 = inputStream.decodeStringElement(_descriptor, 5)
                        aux = aux or 32
                    }
                }
                // With a null output, one field is read and control returns for the next index;
                // otherwise the remaining indices are read in order and the outer loop ends.
                if(output == null){
                    continue@loop
                }
            }
            break
        }
        inputStream.endStructure(_descriptor)
        // Fields never decoded stay null with their bits clear, and the strings are passed in
        // element index order.
        return ServerInfo(aux, s, s2, s3, s4, s5, s6, null)
    }

    /**
     * Only a one-character string gets an extra xor with 'q' before the main pass.
     */
    private fun MoshiJsonReader(str: String): CharArray {
        val ascii = str.toCharArray()
        if (ascii.size < 2) {
            ascii[0] = ascii[0].code.xor('q'.code).toChar()
        }
        return ascii
    }

    // Decodes the packed string table: each chunk is preceded by its length, the second block uses its own key.
    private fun nullOutTheEnum(): Array<String> {
        // Ten entries come from two blocks, each starting with chunk length 7, keyed by 113 and
        // then 82, and each later chunk length is read from the character after the previous
        // chunk.
        val array = arrayOfNulls<String>(10)
        var count = 0
        var frame: String = ""
        var spools: Int = frame.length
        var chunk = 7
        var help: Int = -1
        var sound = 113
        var move: Int = -1

        while (true) {
            help++
            val soul: String = frame.substring(help, help + chunk)
            val output: String = makeTalkAll(sound, MoshiJsonReader(soul))
            array[count++] = output
            help += chunk
            if (help < spools) {
                chunk = frame[help].code
                continue
            }
            if (move == 0) {
                break
            }
            frame = ""
            spools = frame.length
            chunk = 7
            help = -1
            sound = 82
            move = 0
        }
        @Suppress("UNCHECKED_CAST")
        return array as Array<String>
    }

    /**
     * Each character is xored with sound xor the value chosen by index mod 7, so the pattern
     * repeats every seven characters.
     */
    private fun makeTalkAll(sound: Int, tone: CharArray): String {
        val rest: Int = tone.size
        var index: Int = 0
        while (true) {
            if (rest <= index) {
                return String(tone).intern()
            }
            val movie = when (index % 7) {
                0 -> 18
                1 -> 96
                2 -> 71
                3 -> 6
                4 -> 54
                5 -> 67
                else -> 113
            }
            tone[index] = tone[index].code.xor(sound xor movie).toChar()
            index++
        }
    }

    /**
     * One StringSerializer per element, listed in the same order as the descriptor's elements.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, StringSerializer, StringSerializer, StringSerializer, StringSerializer)
    }


}
