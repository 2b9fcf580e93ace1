/*
 * Builds the text of a launcher script for an app context, picking one of three builders by
 * platform. Each builder checks that its target exists and otherwise ends the call through
 * ErrorReporter.throwWrapped. The header is a fixed prefix plus the current local date-time, so
 * two calls never return quite the same text. All literal pieces come from a table decoded when
 * the object first initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.LocalDateTime
import kotlin.b.sV

object ScriptBuilder {
    fun buildScript(appContext: AppContext): String {
        val dateString = "${strings[24]}${LocalDateTime.now()}"

        // Linux is sent to the builder that resolves the launcher's relative path, and Mac to the
        // one that dispatches on launcher type. Any other platform throws.
        return when {
            AppState.CurrentPlatform.isWindows() -> buildWindowsScript(appContext, dateString)
            AppState.CurrentPlatform.isLinux() -> buildMacScript(appContext, dateString)
            AppState.CurrentPlatform.isMac() -> buildLinuxScript(appContext, dateString)
            else -> ErrorReporter.throwWrapped(strings[27])
        }
    }
    
    private fun buildWindowsScript(appContext: AppContext, header: String): String {
        // The launcher's relative path is resolved against appContext.path.
        val shellPath = FileUtils.resolveFile(File(appContext.path), appContext.data.launcher.relativePath)

        if (!shellPath.exists()) {
            ErrorReporter.throwWrapped("${strings[23]}${appContext.data.name}${strings[8]}${appContext.directory}")
        }

        // The absolute path goes through sV.a and then ShellShortcuts.needsQuoting before being
        // inserted.
        val quotedPath = ShellShortcuts.needsQuoting(sV.a(shellPath.absolutePath))

        // trimMargin with the default '|' prefix runs over the whole assembled text, including the
        // inserted header and path.
        return "${strings[17]}$header${strings[14]}$quotedPath${strings[5]}".trimMargin()
    }

    private fun buildMacScript(appContext: AppContext, header: String): String {
        val fullPath = FileUtils.resolveFile(File(appContext.path), appContext.data.launcher.relativePath)

        if (!fullPath.exists()){
            ErrorReporter.throwWrapped("${strings[23]}${appContext.path}")
        }

        // Unlike the Windows script, the absolute path is inserted with no quoting step. The empty
        // literal adds nothing.
        return "${strings[20]}$header${strings[15]}${""}${fullPath.absolutePath}${strings[26]}"
    }
    
    private fun buildLinuxScript(appContext: AppContext, header: String): String {
        val parsedExeLocation = appContext.data.launcher.type
        val baseAppDirectory = appContext.directory
        
        // launcher.type picks how the path is found. One type requires an existing directory with
        // a fixed suffix and an app info file found inside it. Another resolves the relative path
        // inside appContext.path and canonicalizes it. Any other type throws with the type in the
        // message.
        val executablePath = when (parsedExeLocation) {
            strings[1] -> {
                if (!baseAppDirectory.exists() || !baseAppDirectory.absolutePath.endsWith(strings[2])) {
                    ErrorReporter.throwWrapped("${strings[18]}${baseAppDirectory}" )
                }
                // A null from findAppInfoFile throws rather than passing on an empty path.
                val appInfoFile = XmlParserFactory.findAppInfoFile(baseAppDirectory) ?: ErrorReporter.throwWrapped("${strings[10]}${baseAppDirectory}")
                appInfoFile.absolutePath
            }
            strings[16] -> {
                val launcherSubPath = appContext.data.launcher.relativePath
                // Canonicalizing before the existence check means the path checked and the path
                // written are the same string.
                val discoveredPath = FileUtils.resolveInside(File(appContext.path), launcherSubPath).canonicalPath
                if (!File(discoveredPath).exists()) {
                    ErrorReporter.throwWrapped("${strings[19]}$discoveredPath${strings[4]}")
                }
                discoveredPath
            }
            else -> {
                ErrorReporter.throwWrapped("${strings[6]}${parsedExeLocation}")
            }
        }


        // This guards against a branch that produces an empty string without throwing.
        if (executablePath.isEmpty()) {
            ErrorReporter.throwWrapped("${strings[25]}${baseAppDirectory}")
        }

        // The build number picks the template. For example, 201000 takes the first one and 200999
        // the second.
        return if (appContext.data.build.number >= 201000) {
            "${strings[22]}$header${strings[9]}$executablePath${strings[21]}"
        } else {
            "${strings[20]}$header${strings[12]}${executablePath}${strings[0]}"
        }
    }

    private val strings: Array<String> = decodeStrings()

    // Decodes the string table from its two encoded parts
    private fun decodeStrings(): Array<String> {
        // The two parts must yield exactly 28 entries. Both start with length 8, with keys 79 and
        // 13.
        val decoded = arrayOfNulls<String>(28)
        var count = 0
        var source = ""
        var length = "".length
        var chunk = 8
        var index = -1
        var key = 79
        var lastPart = false
        while (true) {
            index++
            decoded[count++] = decodeString(key, decodeChars(source.substring(index, index + chunk)))
            index += chunk
            if (index < length) {
                chunk = source[index].toInt()
                continue
            }
            if (lastPart) break
            source = ""
            length = "".length
            chunk = 8
            index = -1
            key = 13
            lastPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun decodeChars(str: String): CharArray {
        val x = str.toCharArray()
        if (x.size < 2)
            // A one-char entry is xored with 93 before the cyclic mask.
            x[0] = (x[0].toInt() xor 93).toChar()
        return x
    }

    private fun decodeString(i: Int, chars: CharArray): String {
        for (idx in chars.indices) {
            val xorV2 = when (idx % 7) {
                0 -> 73
                1 -> 84
                2 -> 75
                3 -> 60
                4 -> 118
                5 -> 44
                else -> 93
            }

            // For example, at idx 4 with key 79 the mask is 118 xor 79 = 57.
            val xorV = i xor xorV2

            chars[idx] = (chars[idx].toInt() xor xorV).toChar()
        }

        return String(chars).intern()
    }
}
