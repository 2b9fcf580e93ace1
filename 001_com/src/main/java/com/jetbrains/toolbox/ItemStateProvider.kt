/*
 * Fills an app model's shell-script section for one installed tool. handle gets the current user
 * from the settings manager and three names from ItemLabelIndex: the qualified name, the display
 * name, and the set of names other tools already use. It stores them with two flags as a new
 * SettingsData2, while handleAsync does nothing. The companion's four-entry string table is
 * decoded once, on first use.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings2
import com.jetbrains.toolbox.serialization.SettingsData2
import kotlin.b.pM

class ItemStateProvider(private val settings: SettingsManager, private val labels: ItemLabelIndex) : ItemHandler2 {
    override fun handle(item: InstalledTool, model: AppSettings2) {
        // user may be null, and the second flag records whether one exists.
        val user = settings.getCurrentUser()
        // The first flag is true only for an item that isNotDetected and has platform settings,
        // the same condition qualifiedName needs to build a name. Passing the item to groupByName
        // leaves out tools with its install path, so the keys are names held by other tools.
        model.shellScripts = SettingsData2(
            item.isNotDetected && item.settings.intellijPlatform != null, user != null,
            user, labels.qualifiedName(item),
            labels.displayName(item),
            pM.h(labels.groupByName(item).keys)
        )
    }
    /**
     * No asynchronous work is done; all state is set in handle.
     */
    override suspend fun handleAsync(item: InstalledTool, model: AppSettings2)= Unit
    companion object {
        // Decodes the length-prefixed, XOR-scrambled string table
        @Suppress("UNCHECKED_CAST")
        private val decodedStrings: Array<String> = arrayOfNulls<String>(4).apply {
            var i = 0
            val data = ""
            var len = 5
            var pos = -1
            while (true) {
                pos++
                val chunk = toDecodeChars(data.substring(pos, pos + len))
                this[i++] = decodeString(108, chunk)
                pos += len
                if (pos >= data.length) break
                len = data[pos].code
            }
            val data2 = ""
            len = 8
            var pos2 = -1
            while (true) {
                pos2++
                val chunk2 = toDecodeChars(data2.substring(pos2, pos2 + len))
                this[i++] = decodeString(14, chunk2)
                pos2 += len
                if (pos2 >= data2.length) break
                len = data2[pos2].code
            }
        } as Array<String>
        private fun toDecodeChars(string: String): CharArray {
            val c = string.toCharArray()
            if (c.size < (2).toChar().code) {
                c[0] = (c[0].code xor 25).toChar()
            }
            return c
        }
        private fun decodeString(secret: Int, data: CharArray): String {
            val len = data.size
            for (i in 0..<len) {
                val mixin = when(i % 7) {
                    0 -> 1
                    1 -> 85
                    2 -> 4
                    3 -> 9
                    4 -> 87
                    5 -> 124
                    else -> 25
                } xor secret
                data[i] = (data[i].code xor mixin).toChar()
            }
            return data.concatToString().intern()
        }
    }
}
