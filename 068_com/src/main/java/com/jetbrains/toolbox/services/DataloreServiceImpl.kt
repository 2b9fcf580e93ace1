/*
 * Holds at most one service instance in a state flow, seeded from a persisted connected flag.
 * connect and disconnect update the stored flag and the flow together. serviceInstances turns the
 * flow into a list that is either empty or holds the single instance, and it is collected eagerly
 * in the service's own scope. The service id passed to the superclass comes from a two-entry
 * string table built in the companion.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class DataloreServiceImpl(val storageManager: StorageManager): ServiceImpl<DataloreServiceInstance>(decodedStrings5[0], false) {

    /**
     * An instance exists at start only when storage records a connection; otherwise the flow
     * starts at null.
     */
    private val _instance = storageManager.storage.value.dataloreConnected.takeIf { it }?.let { DataloreServiceInstance(this) }.let {
        MutableStateFlow(it)
    }

    /**
     * Eager sharing starts collecting right away, so the list stays current with no subscribers.
     * emptyList is its value until the first mapped emission arrives.
     */
    override val serviceInstances = _instance.toInstanceMap()
        .stateIn(this, SharingStarted.Eagerly, emptyList())

    /**
     * The guard is flipped to the negation of its current value, but only when guardState returns
     * null.
     */
    init {
        val flag = ServiceImpl.isGuardSet()
        if (ApplicationHandler.guardState() == null) {
            ServiceImpl.setGuard(!flag)
        }
    }

    /**
     * Other config types are ignored. The flag is stored before the instance is published. A
     * repeated connect replaces the instance with a new one, and no URL opens when
     * osIntegrationManager is null.
     */
    override suspend fun connect(config: ServiceConfig) {
        if (config !is DataloreServiceConfig) return
        storageManager.storage.update {
            it.copy(dataloreConnected = true)
        }
        val ins = DataloreServiceInstance(this)
        _instance.value = ins
        config.osIntegrationManager?.openUrl(ins.instanceUrl)
    }

    /**
     * instanceId is not read; any id clears both the stored flag and the single instance.
     */
    override suspend fun disconnect(instanceId: String) {
        storageManager.storage.update {
            it.copy(dataloreConnected = false)
        }
        _instance.value = null
    }

    override val requiresLogin = false
    companion object {
        private val decodedStrings5: Array<String> = buildDecodedStrings()

        // Builds the string table of this class from its encoded chunks.
        private fun buildDecodedStrings(): Array<String> {
                // Two slots, filled in chunk order; the loop stops once pos reaches the data
                // length.
                val result = Array(2) { "" }
                var count = 0
                val encoded = ""
                val length = "".length
                var chunkLength = '\b'
                var pos = -1
                while (true) {
                    // Every chunk here uses the same seed, unlike the two-seed file-level table.
                    val seed = 24
                    pos++
                    val chunk = encoded.substring(pos, pos + chunkLength.code)
                    val decoded = decodeString9(seed, toCharsForDecoding(chunk))
                    result[count++] = decoded
                    pos += chunkLength.code
                    if (pos >= length) break
                    chunkLength = encoded[pos]
                }
                return result
            }

        private fun toCharsForDecoding(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x45).toChar()
            }
            return chars
        }

        /**
         * Uses the same XOR scheme with its own seven-key cycle. For example, index 0 with seed 24
         * gives a mask of 24 xor 103 = 127.
         */
        private fun decodeString9(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 103
                    1 -> 5
                    2 -> 41
                    3 -> 4
                    4 -> 4
                    5 -> 102
                    else -> 69
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
