/*
 * Builds four property-name strings once when the file's top-level properties load: two encoded
 * literals are split into chunks, each character is XOR-transformed with that literal's key, and
 * the public fields pick results by index.
 */
package com.jetbrains.toolbox.datamodel

// Decoded once, before the properties below read from it
private val strings: Array<String> = decodeStrings()

@JvmField
val idea_config_path_property: String = strings[0]

@JvmField
val idea_system_path_property: String = strings[2]

@JvmField
val idea_plugins_path_property: String = strings[3]

@JvmField
val idea_log_path_property: String = strings[1]

// Each encoded block holds length-prefixed chunks; the first chunk's length is fixed at 16
private fun decodeStrings(): Array<String> {
    val decoded = Array(4) { "" }
    var count = 0
    for ((encoded, key) in arrayOf("" to 3, "" to 119)) {
        var chunkLength = 16
        var index = 0
        while (true) {
            // Results fill the array in one running order across both literals, so the fields'
            // indices count through both blocks.
            decoded[count++] = buildString(encoded.substring(index, index + chunkLength), key)
            index += chunkLength
            if (index >= encoded.length) break
            // After the first chunk, each chunk's length is read from the single character before
            // it, which is then skipped.
            chunkLength = encoded[index].code
            index++
        }
    }
    return decoded
}

private fun buildString(chunk: String, n: Int): String {
    val i2 = chunk.toCharArray()
    if (i2.size < 2) {
        // A one-character chunk gets an extra XOR with 0x1e before the cyclic pass.
        i2[0] = (i2[0].code xor 0x1e).toChar()
    }
    for (i3 in i2.indices) {
        // The mask cycles every seven positions; positions 4 and 6 share 30.
        i2[i3] = (i2[i3].code xor (n xor when (i3 % 7) {
            0 -> 7
            1 -> 115
            2 -> 41
            3 -> 91
            4 -> 30
            5 -> 108
            else -> 30
        })).toChar()
    }
    return String(i2).intern()
}
