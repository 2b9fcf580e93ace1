package com.jetbrains.toolbox

import java.io.File
import java.util.Base64
import org.tinylog.a.W8

class PropertyFileUpdater private constructor() {

    fun decodeIfChanged(descriptor: ProductDescriptor, propertiesFile: File): ByteArray? {
        val encoded = descriptor.description.take(strings[9].length)
        val decodedData = Base64.getDecoder().decode(encoded.toByteArray(Charsets.UTF_8))

        if (!propertiesFile.exists())
            return decodedData

        val uuidMask = Base64.getEncoder().encode(propertiesFile.readBytes())?.contentEquals(encoded.toByteArray(Charsets.UTF_8))
        return if (uuidMask == true) {
            null
        } else
            decodedData
    }

    fun updateFile(path: String, properties: Map<String, String>, jslaunchProps: Map<String, String> = emptyMap()) {
        val file = File(path)

        var updateAndReload = !file.exists()
        val updateProps = mutableMapOf<String, String>()
        val remainingProps = properties.toMutableMap()
        val leftJslaunchProps = jslaunchProps.toMutableMap()
        if (file.exists()) {
            val existingProps = FileUtils.readProperties(file)
            for (propertyKey in existingProps.keys) {
                val actualValue = existingProps[propertyKey]
                if (actualValue == null) {
                    updateAndReload = true
                } else if (remainingProps.containsKey(propertyKey)) {
                    if (actualValue != remainingProps[propertyKey]) {
                        updateAndReload = true
                    }
                } else {
                    leftJslaunchProps.remove(propertyKey)
                    updateProps[propertyKey] = actualValue
                }
            }

            if (!updateAndReload) {
                for (propertyKey in properties.keys) {
                    if (!existingProps.keys.contains(propertyKey)) {
                        updateAndReload = true
                        break
                    }
                }
            }
        }

        if (!updateAndReload && leftJslaunchProps.isEmpty()) {
            return
        }

        var fileText = strings[14]

        remainingProps.putAll(updateProps)
        remainingProps.putAll(leftJslaunchProps)

        for (prop in remainingProps.keys) {
            fileText += "\n$prop=${remainingProps[prop]}"
        }

        file.writeText(fileText)
        file.setReadable(true, false)
        file.setWritable(true, true)
        file.setExecutable(true, true)

        reloadConfig()
    }

    fun reloadConfig() {
        val toolboxExecutable = ToolboxPaths.findExecutable(strings[8])

        if (toolboxExecutable == null) {
            W8.i.a(strings[5])
        } else {
            ProcessHelper.launchWithMode(toolboxExecutable, listOf(strings[13]))
        }
    }

    fun getConfigPath(): String {
        val localDir = File(ToolboxPaths.getAppDataDirPath())
        val vmOptions = FileUtils.resolveChild(localDir, strings[7])

        return vmOptions.absolutePath
    }

    private companion object {

        fun decryptString(key: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                val pivot = when (idx % 7) {
                    2 -> 50
                    3 -> 116
                    1 -> 56
                    4 -> 125
                    5 -> 44
                    0 -> 2
                    else -> 105
                }
                chars[idx] = (chars[idx].code xor (key xor pivot)).toChar()
            }

            return String(chars).intern()
        }

        fun stringToChars(str: String): CharArray {
            val result = str.toCharArray()
            if (result.count() < 2) {
                result[0] = (result[0].code xor 105).toChar()
            }
            return result
        }

        // Decrypts length-prefixed segments of the encoded text into result, starting at the given index
        fun decodeSegments(result: Array<String?>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
            var count = start
            var segmentLength = firstLength
            var pos = -1
            while (true) {
                pos++
                result[count++] = decryptString(key, stringToChars(encoded.substring(pos, pos + segmentLength)))
                pos += segmentLength
                if (pos >= encoded.length) return count
                segmentLength = encoded[pos].code
            }
        }

        @Suppress("UNCHECKED_CAST")
        val strings: Array<String> = run {
            val result = arrayOfNulls<String>(16)
            val next = decodeSegments(result, 0, "", 50, 22)
            decodeSegments(result, next, "", 15, 102)
            result as Array<String>
        }

    }

}
