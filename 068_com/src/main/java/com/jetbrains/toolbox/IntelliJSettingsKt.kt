package com.jetbrains.toolbox

import java.io.File

// Encoded string table, decoded once when the file is loaded
private val strings: Array<String> = run {
    val decoded = arrayOfNulls<String>(22)
    var count = 0
    var data = ""
    var key = 89
    var chunkLength = '\r'.code
    var offset = -1
    var lastSegment = false
    while (true) {
        offset++
        decoded[count++] = decodeChars(key, prepareChars(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < data.length) {
            // each further entry is prefixed with its length
            chunkLength = data[offset].code
            continue
        }
        if (lastSegment) {
            break
        }
        // continue with the second segment, which uses another key
        lastSegment = true
        data = ""
        key = 94
        chunkLength = 2
        offset = -1
    }
    @Suppress("UNCHECKED_CAST")
    decoded as Array<String>
}

private val ide_no_platform_update_property: String = strings[5]
@JvmField
val settings_intellij_platform: String = strings[21]
@JvmField
val model_reset_to_defaults: String = strings[19]
@JvmField
val model_xmx: String = strings[18]
@JvmField
val model_default_xmx: String = strings[10]
@JvmField
val model_data_location: String = strings[0]
val env_idea_vmoptions_file: String =
    strings[6] + (if (OS.isWindows())
        strings[20] else "") + strings[12]

fun editVmOptions(path: File, editor: (VmOptionsEditor) -> Unit) {
    val options = VmOptionsEditor.readVmOptions(path)
    editor(options)
    options.save(path)
}

fun getCommonDataFolder(configPath: String?, systemPath: String?): String {
    if (configPath.isNullOrBlank() || systemPath.isNullOrBlank()) {
        // one or more of the paths are not relevant 
        return ""
    }

    val normalizedConfigPath = configPath.normalizeVmOptionsPath()
    val normalizedSystemPath = systemPath.normalizeVmOptionsPath()
    // check that both paths are the common prefix followed by their expected suffixes

    val commonPrefix = normalizedConfigPath.commonPrefixWith(normalizedSystemPath)

    if (normalizedConfigPath != commonPrefix + strings[16]
        || normalizedSystemPath != commonPrefix + strings[9]
    ) {
        return ""
    }

    return File(commonPrefix.trimEnd('/')).canonicalPath
}


fun getChannelVmOptionsPath(item: LiteLocalFeedItem) = item.applicationDir.let {
    it.parentFile / (it.name + strings[13])
}

fun LiteLocalFeedItem.getPluginsPath() =
    applicationDir.let { it.parentFile / (it.name + strings[17]) }
/**
 * Remove whitespace from the beginning and end and strip the encoded fragments from the path.
 */
private fun String.normalizeVmOptionsPath(): String {
    return trim().replace(strings[11], "").replace("", "")
}

private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xd).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 63
            1 -> 81
            2 -> 3
            3 -> 82
            4 -> 39
            5 -> 15
            else -> 13
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
