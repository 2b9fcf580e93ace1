/*
 * Holds per-product platform settings read through kotlinx.serialization, where every property has
 * a default so absent keys still deserialize. Alias getters expose some fields under other names,
 * and four getters turn the default directory strings into File objects after expanding
 * environment variables. getDefaultDirectory picks one of those Files by comparing the given name
 * against entries of a string table that the companion object builds once, on first use.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.expandEnvironmentVariables
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJPlatformData(
    @SerialName("product_code") val productCode: String = "",
    val vmoptions: String = "",
    @SerialName("vmoptions_content") val vmoptionsContent: String = "",
    @SerialName("user_vmoptions_path") val userVmOptions: String = "",
    @SerialName("incompatible_vmoptions") val incompatibleVmoptions: List<String> = emptyList(),
    @SerialName("startup_wm_class") val startupWmClass: String = "",
    @SerialName("shell_script_name") val shellScriptName: String? = null,
    val config: List<IntelliJConfiguration> = emptyList(),
    @SerialName("default_config_directories") val defaultConfigDirectories: DefaultConfigDirectories = DefaultConfigDirectories(),
    @SerialName("directory_patterns") val directoryPatterns: List<String> = emptyList(),
    @SerialName("java_path") val javaPath: String = "",
    @SerialName("toolbox_authenticated_plugins_url") val toolboxAuthenticatedPluginsUrl: IntelliJAuthenticatedPluginsRepoInfo? = null,
) {
    /**
     * Plain aliases that return the constructor values unchanged.
     */
    val vmOptionsContent: String get() = vmoptionsContent
    val userVmOptionsFile: String get() = userVmOptions
    val incompatibleOptions: List<String> get() = incompatibleVmoptions
    val startupWMClass: String get() = startupWmClass
    val configurations: List<IntelliJConfiguration> get() = config

    /**
     * Each access expands the variables again and builds a new File, so nothing is cached.
     */
    val defaultSystemDirectory: File get() = File(defaultConfigDirectories.system.expandEnvironmentVariables())
    val defaultConfigDirectory: File get() = File(defaultConfigDirectories.config.expandEnvironmentVariables())
    val defaultPluginsDirectory: File get() = File(defaultConfigDirectories.plugins.expandEnvironmentVariables())
    val defaultLogsDirectory: File get() = File(defaultConfigDirectories.logs.expandEnvironmentVariables())

    /**
     * Only four table entries are matched, and any other name, including one that matches no
     * entry, yields File("").
     */
    fun getDefaultDirectory(name: String): File = when (name) {
        decodedStrings[12] -> defaultConfigDirectory
        decodedStrings[27] -> defaultLogsDirectory
        decodedStrings[4] -> defaultPluginsDirectory
        decodedStrings[37] -> defaultSystemDirectory
        else -> File("")
    }

    companion object {
        // Directory names are kept encoded as length-prefixed chunks in two blocks.
        private val decodedStrings: Array<String?> = run {
            val result = arrayOfNulls<String>(40)
            var index = 0
            var input = ""
            var key = 5
            var chunkLength = 16
            var currentIndex = -1
            var secondBlock = false
            while (true) {
                currentIndex += 1
                val partial = input.substring(currentIndex, currentIndex + chunkLength)
                result[index++] = decodeString(key, toXorCharArray(partial))
                currentIndex += chunkLength
                if (currentIndex < input.length) {
                    chunkLength = input[currentIndex].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                input = ""
                key = 34
                chunkLength = 13
                currentIndex = -1
            }
            result
        }

        /**
         * Only one-character chunks get the extra XOR with 0x34. Longer chunks pass through
         * unchanged.
         */
        private fun toXorCharArray(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor a mask that cycles every seven positions. For example,
         * with key 5 at position 0 the mask is 56, so the char is XORed with 61. Interning lets
         * equal results share one instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 56
                    1 -> 12
                    2 -> 62
                    3 -> 108
                    4 -> 102
                    5 -> 4
                    else -> 52
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
