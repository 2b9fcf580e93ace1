/*
 * Builds a JSON-style state object that describes an installed tool from settings, resolved paths
 * and matched items; restoring state does nothing. loadState first sets two flags, then adds the
 * install path and the two resolved paths only when present, and finally nests matched item ids
 * grouped by key. Key names come from a string table decoded once in the companion object from two
 * encoded blocks with different XOR keys.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.ZgR
import com.Zc.Za.Zc.Zl.Zga

class JsonPayloadBuilder(
    private val context: SettingsStore2,
    private val repository: PathResolver2,
    private val provider: ItemMatcher
) : StateProvider {
    
    override val name: String
        get() = strings[8]
    
    override fun loadState(
        tool: InstalledTool
    ): Zga? {
        val installPath = this@JsonPayloadBuilder.context.getInstallPath()
        
        // The first flag is true only if the tool is disabled and its info has a specification;
        // the second records whether an install path exists.
        val rootJson = objectNodeOf(
            strings[12] to (tool.isDisabled && tool.info.specification != null),
            strings[5] to (installPath != null)
        )
        
        putIfNotNull(rootJson, strings[11], installPath)
        
        putIfNotNull(
            rootJson, strings[10],
            this@JsonPayloadBuilder.repository.resolveExtraPath(tool)
        )
        
        putIfNotNull(
            rootJson,
            strings[9],
            this@JsonPayloadBuilder.repository.resolvePath(tool)
        )
        
        val groupedProperties = this@JsonPayloadBuilder.provider.findMatches(tool)
        val groupedJson = objectNode()
        // Each group becomes an array of the matched items' info ids, in the order findMatches
        // returned them; an empty result leaves an empty nested object.
        for ((key, properties) in groupedProperties) {
            groupedJson.Zc(key, arrayNodeOf(properties.map { valueNodeOf(it.info.id) }))
        }
        
        rootJson.Za(strings[0], groupedJson as ZgR)
        
        return rootJson
    }
    
    /**
     * Skipping null values leaves the key absent instead of storing a null.
     */
    private fun putIfNotNull(node: Zga, key: String, value: String?) {
        value?.let { node.Za(key, it) }
    }
    
    override fun saveState(
        state: Zga,
        tool: InstalledTool
    ) {
        // Nothing to restore.
    }
    
    companion object {
        private val strings: Array<String>
        
        init {
            val decoded = arrayOfNulls<String>(13)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunk = 9
            var pos = -1
            var key = 71
            var lastPart = false
            while (true) {
                pos++
                decoded[count++] = decode(key, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = encoded[pos].code
                    continue
                }
                // When the first block runs out, decoding switches to the second block with key 82
                // and an initial chunk of 15, writing into the same 13-slot array; running out of
                // that second block ends decoding.
                if (lastPart) {
                    break
                }
                // The second encoded block uses a different key.
                encoded = ""
                length = encoded.length
                chunk = 15
                pos = -1
                key = 82
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }
        
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }
        
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 70
                    1 -> 26
                    2 -> 119
                    3 -> 78
                    4 -> 114
                    5 -> 12
                    else -> 95
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
