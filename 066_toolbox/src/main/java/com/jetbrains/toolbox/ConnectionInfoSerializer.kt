/*
 * Converts ConnectionInfo values to and from a structure of six string elements for
 * kotlinx.serialization. The descriptor is built once in the object's initializer from the string
 * table, so the table field is declared before the init block and is filled first. serialize
 * passes the open structure to ConnectionInfo.write. deserialize reads the elements itself and
 * passes the constructor a bitmask of the elements it saw.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
* Serializer for [ConnectionInfo].
**/
@OptIn(InternalSerializationApi::class)
object ConnectionInfoSerializer: GeneratedSerializer<ConnectionInfo> {
  private val strings: Array<String> = decodeStrings()

  override val descriptor: SerialDescriptor

  init {
    val serialName: String = strings[1]
    val elementsCount: Int = 6
    // Each addElement call takes the next index, 0 through 5, and the deserialize branches rely on
    // that order. The false flag marks every element as required, not optional.
    descriptor = PluginGeneratedSerialDescriptor(serialName, this, elementsCount).apply {
        this.addElement(strings[9], false)
        this.addElement(strings[6], false)
        this.addElement(strings[5], false)
        this.addElement(strings[2], false)
        this.addElement(strings[7], false)
        this.addElement(strings[8], false)
    }
  }

  open override fun serialize(encoder: Encoder, value: ConnectionInfo) {
    val output = encoder.beginStructure(descriptor)
    // Writing the elements is left to ConnectionInfo.write. It receives the same descriptor, so
    // its indices match the ones added above.
    ConnectionInfo.write(value, output, descriptor)
    output.endStructure(descriptor)
  }

  open override fun deserialize(decoder: Decoder): ConnectionInfo {
    var isLoading = 0
    var ipAddress: String? = null
    var userName: String? = null
    var host: String? = null
    var port: String? = null
    var serverAddress: String? = null
    var sshKeyPath: String? = null
    
    val input = decoder.beginStructure(this.descriptor)
    // In sequential mode the format supplies all elements in index order. Each one is read
    // directly, and the mask is set to Int.MAX_VALUE to report every field as present.
    if (input.decodeSequentially()) {
        isLoading = Int.MAX_VALUE
        ipAddress = input.decodeStringElement(this.descriptor, 0)
        userName = input.decodeStringElement(this.descriptor, 1)
        host = input.decodeStringElement(this.descriptor, 2)
        port = input.decodeStringElement(this.descriptor, 3)
        serverAddress = input.decodeStringElement(this.descriptor, 4)
        sshKeyPath = input.decodeStringElement(this.descriptor, 5)
    } else {
        // Otherwise elements may arrive in any order or be absent, and each one read sets its own
        // bit. If only indices 0 and 3 arrive, the mask ends as 1 or 8 = 9 and the other fields
        // stay null.
        loop@ while (true) {
            // decodeElementIndex returns -1 once no elements remain, which ends the loop. Any
            // index above 5 is rejected with UnknownFieldException.
            val index = input.decodeElementIndex(descriptor)
            when (index) {
                -1 -> break@loop
                0 -> {
                    ipAddress = input.decodeStringElement(this.descriptor, 0)
                    isLoading = isLoading or 1
                    continue
                }
                1 -> {
                    userName = input.decodeStringElement(this.descriptor, 1)
                    isLoading = isLoading or 2
                    continue
                }
                2 -> {
                    host = input.decodeStringElement(this.descriptor, 2)
                    isLoading = isLoading or 4
                    continue
                }
                3 -> {
                    port = input.decodeStringElement(this.descriptor, 3)
                    isLoading = isLoading or 8
                    continue
                }
                4 -> {
                    serverAddress = input.decodeStringElement(this.descriptor, 4)
                    isLoading = isLoading or 16
                    continue
                }
                5 -> {
                    sshKeyPath = input.decodeStringElement(this.descriptor, 5)
                    isLoading = isLoading or 32
                    continue
                }
                else -> {
                    throw UnknownFieldException(index)
                }
            }
        }
    }

    // endStructure comes after the last element is read, so the decoder closes the structure
    // before the object is built.
    input.endStructure(this.descriptor)
    // The final argument is always null. The mask tells the constructor which of the six values
    // were actually decoded.
    return ConnectionInfo(isLoading, ipAddress, userName, host, port, serverAddress, sshKeyPath, null)
  }

  open override fun childSerializers(): Array<KSerializer<*>> {
    // There is one String serializer per element, in the same index order as the descriptor.
    return arrayOf(String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer())
  }

  // The string table is stored as two XOR-encoded segments of length-prefixed entries.
  private fun decodeStrings(): Array<String> {
    val table = Array(10) { "" }
    val next = decodeSegment("", 7, 53, table, 0)
    decodeSegment("", 17, 49, table, next)
    return table
  }

  /**
   * Fills table from start onward and returns the index after the last entry written, which is
   * where the next segment begins. The first entry's length comes from firstLength. Each later
   * entry is preceded by one char whose code gives its length, so a prefix char with code 4 means
   * the next four chars form the next entry.
   */
  private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
    var index = start
    var length = firstLength
    var offset = 0
    while (true) {
        table[index++] = decode(key, unmask(data.substring(offset, offset + length)))
        offset += length
        if (offset >= data.length) {
            return index
        }
        length = data[offset].code
        offset++
    }
  }

  /**
   * Entries shorter than two chars get an extra XOR with 0x78 on their first char before decode.
   * Longer entries pass through unchanged.
   */
  private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x78).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The salt repeats every 7 positions and is combined with the segment key. With key 53,
        // the char at position 8 (8 % 7 = 1, salt 77) is XORed with 53 xor 77 = 120.
        val salt = when (i % 7) {
            0 -> 54
            1 -> 77
            2 -> 9
            3 -> 97
            4 -> 126
            5 -> 26
            else -> 120
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    // intern makes equal decoded strings share one instance.
    return String(chars).intern()
  }
}
