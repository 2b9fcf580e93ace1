@file:JvmName("SettingsManagerKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.SelfSettings

private val messages = run {
    val result = ArrayList<String>(6)
    // each packed string holds chunks; the first chunk length is given, every following chunk is prefixed by its length
    for ((packed, firstLength) in listOf("" to 12, "" to 9)) {
        var length = firstLength
        var position = 0
        while (true) {
            result.add(decodeString(48, decodeChars(packed.substring(position, position + length))))
            position += length
            if (position >= packed.length) break
            length = packed[position++].code
        }
    }
    result.toTypedArray()
}

/**
 * Key of the proxy entry in the keychain.
 */
@JvmField
val KEYCHAIN_PROXY_KEY = messages[0]

private fun decodeChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // single-character chunks carry an extra mask
    if (chars.size < 2) chars[0] = (chars[0].code xor 4).toChar()
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 32
            1 -> 80
            2 -> 7
            3 -> 8
            4 -> 40
            5 -> 92
            else -> 4
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

/**
 * Retrieves application install directory. If [SelfSettings.install_location] is empty, the application local data location is returned;
 * a location starting with the home prefix is resolved against the user's home directory.
 */
fun SelfSettings.getApplicationInstallDirectory(): String {
    val installLocation = install_location
    return if (installLocation.isNullOrEmpty()) StandardPaths.appLocalDataLocation else {
        when {
            installLocation.startsWith("") -> StandardPaths.home.absolutePath + installLocation.substring(1)
            else -> installLocation
        }
    }
}

/**
 * Sets application install directory. If [directory] equals the default value, [SelfSettings.install_location] is set to null; otherwise, it's
 * set to [directory]
 */
fun SelfSettings.setApplicationInstallDirectory(directory: String): SelfSettings = copy(install_location = if (directory == StandardPaths.appLocalDataLocation) null else directory)

/**
 * Retrieves shell scripts folder.
 * If [SelfSettings.Location.location] is empty, returns null; if it starts with the home prefix, that prefix is replaced with the user's home directory.
 */
val SelfSettings.shellLinksFolder: String?
    get() {
        val location = shellScripts.location
        return when {
            location.isNullOrEmpty() -> null
            location.startsWith("") -> StandardPaths.home.absolutePath + location.substring(1)
            else -> location
        }
    }
