package com.jetbrains.toolbox

internal suspend fun ApplicationManager.remoteFeedUpdateCoroutine() {
    publishRequest(ApplicationEvent.REMOTE_FEED_UPDATED)
}

private val strings: Array<String> = buildStrings()

/**
 * Decodes the string table from its length-prefixed chunks.
 */
private fun buildStrings(): Array<String> {
    var keyLength = '/'
    var index = -1
    val builtStrings = Array(2) { "" }
    val buildString = ""
    var buildIndex = 0
    while (true) {
        index++
        val encodedString = buildString.substring(index, index + keyLength.code)
        val decodedChars = encodedString.toCharArray()
        val string = decodeString(82, decodeChars(decodedChars))
        builtStrings[buildIndex++] = string
        index += keyLength.code
        if (index >= buildString.length) break
        keyLength = buildString[index]
    }
    return builtStrings
}

/**
 * Flips a single-character chunk with a fixed key
 */
private fun decodeChars(chars: CharArray): CharArray {
    if (chars.size < 2) {
        val key = 0x6a
        val keyedInt = chars[chars.lastIndex].code xor key
        chars[chars.lastIndex] = keyedInt.toChar()
    }
    return chars
}

/**
 * Decodes a string from the provided array of characters using a given initial key
 */
private fun decodeString(initialKey: Int, chars: CharArray): String {
    val keys = intArrayOf(77, 6, 18, 113, 97, 23, 106)
    for (keyInt in chars.indices) {
        val keyIndex = keyInt % keys.size
        val keyedInt = chars[keyInt].code xor (keys[keyIndex] xor initialKey)
        chars[keyInt] = keyedInt.toChar()
    }
    return String(chars).intern()
}
