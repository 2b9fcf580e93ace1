/*
 * Holds an update configuration made of a default snapshot and five lists, as a serializable
 * Environment whose equality and hash cover all six properties. With kotlinx.serialization the
 * snapshot uses the serial name default_updates, and the other properties use their own names. The
 * companion fills a 21-slot string table at class initialization with the same two-block scheme as
 * TextPayload, using different keys and masks. toString uses six entries from that table as
 * separators between the property values.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.CatalogEntry
import com.jetbrains.toolbox.serialization.ProductDescriptor
import com.jetbrains.toolbox.serialization.Project
import com.jetbrains.toolbox.serialization.Snapshot
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UpdateConfig(@SerialName("default_updates") private val defaultUpdates: Snapshot, 
    private val primaryItems: List<CatalogEntry>, 
    private val secondaryItems: List<CatalogEntry>, 
    private val tertiaryItems: List<CatalogEntry>, 
    private val entries: List<ProductDescriptor>, 
    private val options: List<Project>) : Environment() {
    
    override fun toString(): String {
        // Separators come from slots 0, 18, 14, 9, 15 and 6 in that order, and each one comes
        // before the property that follows it.
        return "${strings[0]}$defaultUpdates${strings[18]}$primaryItems${strings[14]}$secondaryItems${strings[9]}$tertiaryItems${strings[15]}$entries${strings[6]}$options"
    }
    
    override fun hashCode(): Int {
        // Folds the six hashes in declaration order with multiplier 31, so configs that are equal
        // by equals get the same hash.
        return ((((defaultUpdates.hashCode() * 31 + primaryItems.hashCode()) * 31
                + secondaryItems.hashCode()) * 31 + tertiaryItems.hashCode()) * 31
                + entries.hashCode()) * 31 + options.hashCode()
    }
    
    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            return other is UpdateConfig && defaultUpdates == other.defaultUpdates && primaryItems == other.primaryItems && secondaryItems == other.secondaryItems && tertiaryItems == other.tertiaryItems && entries == other.entries && options == other.options
        }
        return true
    }
    
    companion object {
        private val strings: Array<String> = Array(21) {
            ""
        }
        
        private fun prepareChars(s: String): CharArray {
            val cs: CharArray = s.toCharArray()
            if (cs.size < 2) {
                // Only single-character chunks get this extra XOR with 0x20 before the
                // per-position pass.
                cs[0] = (cs[0].toInt() xor 0x20).toChar()
            }
            
            return cs
        }
        
        // XORs each char with the key and a position-dependent value
        private fun decodeString(i: Int, cs: CharArray): String {
            for (i4 in cs.indices) {
                // For example, position 12 gives 12 % 7 = 5, so the mask is 33 XOR the key.
                val i5: Int = i4 % 7
                val i9: Int = (
                    when (i5) {
                        0 -> 101
                        1 -> 68
                        2 -> 120
                        3 -> 122
                        4 -> 24
                        5 -> 33
                        else -> 32
                    }
                ) xor i
                cs[i4] = (cs[i4].toInt() xor i9).toChar()
            }
            
            return String(cs).intern()
        }
        
        // Fills the string table from length-prefixed chunks of two encoded blocks
        init {
            var index = 0
            var encoded: String = ""
            var length: Int = "".length
            var chunkLength: Int = 18
            var offset = -1
            outer@ while (true) {
                var key: Int = 15
                offset = offset + 1
                // The first chunk of the first block is 18 characters long and has no length
                // prefix, and key 15 is used for the whole block.
                var chunk: String = encoded.substring(offset, offset + chunkLength)
                var stage: Int = -1
                while (true) {
                    val decoded: String = decodeString(key, prepareChars(chunk))
                    when (stage) {
                        0 -> {
                            strings[index++] = decoded
                            offset = offset + chunkLength
                            if (offset < length) {
                                chunkLength = encoded[offset].toInt()
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            // Each stored chunk moves index forward, so the two blocks together
                            // may hold at most 21 chunks or the array store throws.
                            strings[index++] = decoded
                            offset = offset + chunkLength
                            if (offset < length) {
                                chunkLength = encoded[offset].toInt()
                                continue@outer
                            }
                            encoded = ""
                            length = "".length
                            // The second block starts with a 6-character chunk and is decoded with
                            // key 51 until its end breaks the outer loop.
                            chunkLength = 6
                            offset = -1
                        }
                    }
                    
                    key = 51
                    offset = offset + 1
                    chunk = encoded.substring(offset, offset + chunkLength)
                    stage = 0
                }
            }
        }
    }
}
