/*
 * Builds a settings object for a shortcut from a file, a target, an argument string, an optional
 * icon and a display name, then wraps it in an AnalysisResult tied to the file's parent directory.
 * Most keys and fixed values come from a string table decoded once in the companion object, and
 * three keys come from ShortcutKeys. readTarget and readArguments read back the entries that
 * createShortcut stores under ShortcutKeys.primaryKey and ShortcutKeys.secondaryKey.
 */
package com.jetbrains.toolbox

import java.io.File

@Suppress("HardCodedStringLiteral")
class ShortcutFactory private constructor() {


    fun createShortcut(file: File, target: String, arguments: String, icon: String?, name: String): AnalysisResult {
        // Arguments need to be passed as an array
        val argsArray = Json.`object`(strings[17] to strings[35], strings[0] to strings[4])
        // The extra two-element array is attached only for non-empty arguments, so a shortcut
        // without arguments keeps the two-entry object.
        if (arguments.isNotEmpty()) {
            argsArray.a(strings[5], Json.array(Json.node(strings[30]), Json.node(arguments)))
        }
        val fileSettings = Json.`object`(
            strings[36] to target,
            strings[18] to target,
            strings[24] to addPrefix(target),
            strings[8] to name,
            strings[9] to strings[2],
            strings[20] to argsArray,
            strings[7] to FileUtils2.fileChecksum(file),
            ShortcutKeys.secondaryKey to arguments,
        )

        // Example: arguments "-x" gives strings[28] + "-x" + strings[16], and name "App" then
        // becomes "App" followed by that text; empty arguments give "" and take the strings[15]
        // branch below.
        val allArguments = if (arguments.isEmpty()) "" else "${strings[28]}$arguments${strings[16]}"
        fileSettings.a(strings[31], "$name$allArguments")
        if (allArguments.isEmpty()) {
            fileSettings.a(strings[15], "${strings[34]}$name")
        } else {
            // Only the branch with arguments applies the strings[19] to strings[27] replacement to
            // the name.
            fileSettings.a(strings[13], "${strings[26]}${name.replace(strings[19], strings[27])}$allArguments")
        }

        fileSettings.a(strings[3], strings[25])
        fileSettings.c(strings[23], argsArray)
        // The checksum is computed a second time here, so the file is read once for each key.
        fileSettings.a(strings[14], FileUtils2.fileChecksum(file))

        // The primaryKey entry is left unset when no icon is given.
        if (icon != null) {
            fileSettings.a(ShortcutKeys.primaryKey, icon)
        }

        return AnalysisResult.createFor(
            fileSettings,
            file.parent,
            joinOrDefault(arguments, icon),
            null
        )
    }

    fun readTarget (analysisResult: AnalysisResult) : String? {
        return analysisResult.getRawSettings().a(ShortcutKeys.primaryKey)?.let { Json.asString(it) }
    }

    /**
     * Falls back to "" when the secondaryKey entry is absent.
     */
    fun readArguments (analysisResult: AnalysisResult) : String {
        return Json.asStringOr(analysisResult.getRawSettings().a(ShortcutKeys.secondaryKey), "")
    }

    fun hasPrefix(target: String) = target.startsWith(ShortcutKeys.prefix)
    /**
     * addPrefix("x") always starts with ShortcutKeys.prefix, so hasPrefix on its result is true.
     */
    fun addPrefix(target: String) = "${ShortcutKeys.prefix}$target"
    /**
     * Icon present gives icon plus arguments even when arguments are empty; with no icon, "-x"
     * stays "-x" and empty arguments give strings[33].
     */
    fun joinOrDefault(arguments: String, icon: String?) = icon?.let { "$icon$arguments" } ?: arguments.ifEmpty {  strings[33] }

    companion object {
        private val buffer: ShortcutFactory = ShortcutFactory()

        /**
         * Filled when the companion object is initialized; createShortcut indexes into it as high
         * as 36 of its 38 slots.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the masked string table, read in chunks from two encoded parts
        private fun decodeStrings(): Array<String> {
            // Entries are filled in order: the first chunk is 7 characters long, and each later
            // length is the code of the character right after the previous chunk. After the first
            // part ends, the loop restarts on the second part with key 29 instead of 37.
            val decoded = Array(38) { "" }
            var count = 0
            var data = ""
            var chunkLength = 7
            var position = -1
            var key = 37
            var lastPart = false
            while (true) {
                position++
                decoded[count++] = unmask(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < data.length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) break
                data = ""
                chunkLength = 7
                position = -1
                key = 29
                lastPart = true
            }
            return decoded
        }

        // Single characters carry an extra mask
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 110
                    1 -> 107
                    2 -> 2
                    3 -> 43
                    4 -> 16
                    5 -> 89
                    else -> 90
                }
                // The mask cycles every 7 characters; for example i = 8 gives 8 % 7 = 1, mask 107,
                // and key 37 xor 107 = 78.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }


}
