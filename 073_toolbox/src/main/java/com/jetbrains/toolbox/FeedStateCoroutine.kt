/*
 * Handles one application event in a fixed order: it reads the name from Environment and the
 * persisted state, flushes installer performance data, and then pushes applications and/or
 * projects to the installer depending on the event. It always ends by sending the current state on
 * installEvents. Texts for the user-request message come from a table built once, when the file
 * loads, by buildStrings, decodeChars and decodeString.
 */
package com.jetbrains.toolbox

internal suspend fun ApplicationManager.feedStateCoroutine(reason: ApplicationEvent) {
    val managed = Environment.getName()
    val persisted = storage.read()

    installer.flushPerformance()

    when (reason) {
        ApplicationEvent.PROJECTS_DETECTED -> {
            installer.updateProjects(persisted.projects())
        }
        ApplicationEvent.USER_REQUEST -> {
            val updateCount = persisted.updateCount()
            // A positive updateCount is placed before strings[4] and strings[2]. Zero or less uses
            // strings[5], with strings[1] added only when there are applications and pathProvider
            // is ready.
            val message = if (updateCount > 0) {
                "${updateCount}${strings[4]}${if (updateCount > 1) "" else ""}${strings[2]}"
            } else {
                "${strings[5]}${if (persisted.applications().isNotEmpty() && pathProvider.isReady()) strings[1] else ""}"
            }

            settings.showInfo(message)

            // A null name means both lists are pushed. Otherwise a user request only shows the
            // message.
            if (managed == null) {
                installer.updateApplications(persisted.applications())
                installer.updateProjects(persisted.projects())
            }
        }
        ApplicationEvent.LOCAL_FEED_UPDATED -> {
            installer.updateApplications(persisted.applications())
            // Applications are pushed on every local feed update, but projects only when the name
            // is null.
            if (managed == null) installer.updateProjects(persisted.projects())
        }
        else -> {}
    }

    // Every event reaches this line, including those the when ignores, so listeners get the state
    // after any updates above.
    installEvents.send(currentState)
}

private val strings: Array<String> = buildStrings()

/**
 * Decodes the string table from its packed segments of length-prefixed chunks.
 */
private fun buildStrings(): Array<String> {
    val builtStrings = Array(6) { "" }
    var buildIndex = 0
    // Each segment carries the length of its first chunk separately
    for ((buildString, firstLength) in arrayOf("" to '\n', "" to '\u0007')) {
        // Each segment restarts the cursor, while buildIndex keeps counting, so the second
        // segment's entries follow the first's in the six-slot table.
        var keyLength = firstLength
        var index = -1
        while (true) {
            // After the increment, index is the chunk start. With length 10 from -1, it reads
            // 0..9, then index 10 holds the next length.
            index++
            val encodedString = buildString.substring(index, index + keyLength.code)
            val decodedChars = encodedString.toCharArray()
            val string = decodeString(58, decodeChars(decodedChars))
            builtStrings[buildIndex++] = string
            index += keyLength.code
            if (index >= buildString.length) break
            keyLength = buildString[index]
        }
    }
    return builtStrings
}

/**
 * Flips a single-character chunk with a fixed key
 */
private fun decodeChars(chars: CharArray): CharArray {
    // Only one-character chunks get this extra XOR of their single char; longer chunks pass
    // through unchanged.
    if (chars.size < 2) {
        val key = 0x62
        val keyedInt = chars[chars.lastIndex].code xor key
        chars[chars.lastIndex] = keyedInt.toChar()
    }
    return chars
}

/**
 * Decodes a string from the provided array of characters using a given initial key
 */
private fun decodeString(initialKey: Int, chars: CharArray): String {
    val keys = intArrayOf(40, 121, 112, 85, 62, 17, 98)
    for (keyInt in chars.indices) {
        val keyIndex = keyInt % keys.size
        // The key is keys[i % 7] xor initialKey, so the pattern repeats every seven chars;
        // position 8 uses keys[1].
        val keyedInt = chars[keyInt].code xor (keys[keyIndex] xor initialKey)
        chars[keyInt] = keyedInt.toChar()
    }
    return String(chars).intern()
}
