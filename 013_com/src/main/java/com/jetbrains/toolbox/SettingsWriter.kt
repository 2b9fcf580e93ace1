/*
 * Builds a tool's properties object from its file, name, description, help text and command, and
 * wraps it in an InstalledTool. writeConfigFile fills a nested settings object and a params
 * object, adds entries that depend on the description and on isRelease, then passes params to
 * InstalledTool.createWithPaths. The readers use the same ConfigKeys keys that the writer stores
 * help text and description under, so the two stay in step.
 */
package com.jetbrains.toolbox

import java.io.File

// String table, decoded once when the file is loaded.
private val strings: Array<String> = run {
    val result = Array(38) { "" }
    var index = 0
    var data = ""
    var length = data.length
    var chunk = 2
    var position = -1
    var key = 48
    var secondPart = false
    // The walk matches PropertyValidator's, but with key 48 and first chunk length 2, then key 22
    // and first chunk length 7.
    while (true) {
        position++
        val encoded = data.substring(position, position + chunk)
        result[index++] = decode(key, prepare(encoded))
        position += chunk
        if (position < length) {
            chunk = data[position].code
            continue
        }
        if (secondPart) break
        data = ""
        length = data.length
        chunk = 7
        position = -1
        key = 22
        secondPart = true
    }
    result
}

private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x66).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 50
            1 -> 108
            2 -> 103
            3 -> 13
            4 -> 108
            5 -> 124
            else -> 102
        }
        // For key 48 at index 0 the applied value is 48 xor 50 = 2.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

class SettingsWriter private constructor() {

    fun writeConfigFile(file: File, name: String, description: String, helpText: String?, command: String): InstalledTool {

        // Together with a non-empty description, this decides whether the strings[10] entry is
        // written.
        val isTest = InstalledTool.isRelease()

        val settings = objectOf(strings[16] to strings[7], strings[36] to strings[31])
        if (description.isNotEmpty()) {
            settings.Za(strings[18], jsonArrayOf(strings[5].toJson(), description.toJson()))
        }

        val params = objectOf(strings[28] to name,
            strings[32] to name,
            strings[26] to name.addPrefix(),
            strings[21] to command,
            strings[9] to strings[4],
            strings[14] to settings,
            strings[20] to file.toPathString(),
            ConfigKeys.getSecondKey() to description
        )

        // An empty description gives no suffix; otherwise the description sits between strings[0]
        // and strings[15] and is appended to the command under strings[35].
        val forcePrefix = if (description.isEmpty()) {
            ""
        } else {
            strings[0] + description + strings[15]
        }

        params.Za(strings[35], command + forcePrefix)

        // This is written only when the description is empty.
        if(forcePrefix.isEmpty()) params.Za(strings[2], strings[17] + command)

        if(forcePrefix.isNotEmpty() || isTest) {
            // Each strings[34] in the command becomes strings[37] before the prefix and suffix are
            // added.
            val payload = strings[6] + command.replace(strings[34], strings[37]) + forcePrefix
            params.Za(strings[10], payload)
        }

        params.Za(strings[11], strings[22])
        params.Zc(strings[29], settings)
        params.Za(strings[1], file.toPathString())

        // A null helpText is not stored, so readString can later yield null for this tool.
        if(helpText != null) {
            params.Za(ConfigKeys.getFirstKey(), helpText)
        }

        // The display text is helpText followed by the description, e.g. "a" and "b" give "ab";
        // without helpText, an empty description becomes strings[30].
        return InstalledTool.createWithPaths(params, file.parent, description.withOptionalPrefix(helpText), null)
    }

    fun readString(installTool: InstalledTool): String? {
        return installTool.getProperties().Zc(ConfigKeys.getFirstKey())?.getStringOrDefault()
    }

    fun readStringOrEmpty(installTool: InstalledTool): String {
        return installTool.getProperties().Zc(ConfigKeys.getSecondKey()).asString("")
    }

    fun String.hasPrefix(): Boolean = startsWith(ConfigKeys.getThirdKey())

    /**
     * The result always satisfies hasPrefix, since both use ConfigKeys.getThirdKey().
     */
    fun String.addPrefix(): String = ConfigKeys.getThirdKey() + this

    fun String.withOptionalPrefix(prefix: String?): String {
        return prefix?.plus(this)
            ?: if (this.isEmpty()) strings[30] else this
    }
}
