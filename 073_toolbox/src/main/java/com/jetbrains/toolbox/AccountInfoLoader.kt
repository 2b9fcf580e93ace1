/*
 * Builds an OAuthClient from the credential file, default scope and settings that a SettingsStore
 * loads, together with PluginCatalog.items and the third entry of a file-private string table. The
 * table is filled when the file's top-level properties are initialised. Filling it walks two
 * length-prefixed sequences and XOR-decodes each portion with a part key combined with a
 * seven-entry positional mask.
 */
package com.jetbrains.toolbox

internal suspend fun AccountInfoLoader(storage: SettingsStore): OAuthClient {
	return OAuthClient(storage.loadCredentialFile(),
		storage.getDefaultScope(), strings[2], PluginCatalog.items, storage.getSettings())
}


private val strings: Array<String> = buildStrings()

// The encoded table is stored in two parts, each decoded with its own key;
// every portion is prefixed by a character holding its length.
private fun buildStrings(): Array<String> {
	val buffer: Array<String> = Array(4) { "" }
	var stringsIndex = 0
	var currentString: String = ""
	var remainingStringsLength = "".length
	var separatorCharIndex = '/'.code
	var i = -1
	var xorKey = 76
	var secondPart = false
	while (true) {
		++i
		// A portion starts just after its length character, and i then jumps past it so that it
		// points at the next length character.
		val currentPortion: String = currentString.substring(i, i + separatorCharIndex)
		val decodedPortion = decodeStrings(xorKey, toKeyChars(currentPortion))
		buffer[stringsIndex++] = decodedPortion
		i += separatorCharIndex
		if (i < remainingStringsLength) {
			separatorCharIndex = currentString[i].code
			continue
		}
		if (secondPart) {
			break
		}
		currentString = ""
		remainingStringsLength = "".length
		separatorCharIndex = '\u001c'.code
		i = -1
		// The second part restarts at index -1 with its own first length and key 28, and the loop
		// ends once this part runs out.
		xorKey = 28
		secondPart = true
	}
	return buffer
}

private fun toKeyChars(data: String): CharArray {
	val keyChars = data.toCharArray()
	if (keyChars.size < 2) {
		// Only one-character portions get this extra XOR with 37, applied before the positional
		// mask in decodeStrings.
		keyChars[0] = (keyChars[0].code xor 37).toChar()
	}
	return keyChars
}

private fun decodeStrings(i: Int, decryptedKeyChars: CharArray): String {
    var j = 0
    while (decryptedKeyChars.size > j) {
        val mask = when (j % 7) {
            0 -> 93
            1 -> 99
            2 -> 14
            3 -> 11
            4 -> 70
            5 -> 12
            else -> 37
        }
        // Each character is XORed with the part key combined with a mask chosen by its position
        // modulo 7.
        decryptedKeyChars[j] = (decryptedKeyChars[j].code xor (i xor mask)).toChar()
        j++
    }
    // Extract the string from the decrypted key characters
    return String(decryptedKeyChars).intern()
}
