/*
 * Space-backed service that allows several instances, each wrapping one account of the
 * SpaceAccountProvider. Its instance list is derived from the provider's accounts flow, sorted
 * with InstanceComparator and held as a StateFlow in this class's own scope. connect verifies the
 * configured instance URL before starting login, and disconnect logs out one account by id. The
 * shared flag from ServiceImpl limits the list to one account and, when set at construction,
 * replaces the application handlers; the id and fusId come from this class's own decoded table.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class SpaceServiceImpl(
    private val manager: SpaceAccountProvider,
    private val spaceInstanceVerifier: SpaceInstanceVerifier,
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
) : ServiceImpl<SpaceServiceInstance>(decodedStrings[2], true), SpaceService {
    /**
     * Eager sharing starts collecting as soon as the object is built, with an empty list until the
     * accounts flow first emits.
     */
    override val serviceInstances: StateFlow<List<SpaceServiceInstance>> =
        manager.accounts.map { accounts ->
            // While the flag is set only the first account is mapped
            (if (ServiceImpl.isFlagClear()) accounts else accounts.take(1))
                .map { SpaceServiceInstance(it, this) }
                .sortedWith(InstanceComparator())
        }.stateIn(this, SharingStarted.Eagerly, emptyList())

    override val fusId: String = decodedStrings[0]

    init {
        // The flag is checked only once, when the instance is constructed.
        if (ServiceImpl.isFlagSet()) {
            ApplicationHandler.setHandlers(arrayOfNulls<ApplicationHandler>(4))
        }
    }

    override suspend fun connect(config: ServiceConfig) {
        // Configs of any other type are ignored without error.
        if (config !is SpaceServiceConfig) return
        manager.initiateLogin(spaceInstanceVerifier.verify(config.instanceUrl))
    }

    override suspend fun disconnect(instanceId: String) {
        manager.logout(instanceId)
    }

    /**
     * Every connection needs a login, whatever the config.
     */
    override val requiresLogin: Boolean
        get() = true

    companion object {
        /**
         * The first call fills entries from index 0 and returns the next free index, where the
         * second call continues with its own first length and key.
         */
        private val decodedStrings: Array<String> = Array(6) { "" }.also { result ->
            val count = decodeSegments(result, 0, "", 5, 16)
            decodeSegments(result, count, "", 21, 84)
        }

        private fun toMaskedChars(string: String): CharArray =
            @Suppress("SENSELESS_COMPARISON")
            string.toCharArray()
                .apply {
                    if (size < 2) {
                        this[0] = (this[0].code xor 'g'.code).toChar()
                    }
                }

        private fun decodeString(key: Int, array: CharArray): String {
            array.forEachIndexed { i, v ->
                array[i] = (v.code xor key.xor(
                    when (i % 7) {
                        0 -> 41
                        1 -> 25
                        2 -> 81
                        3 -> 91
                        4 -> 34
                        5 -> 47
                        else -> 103
                    }
                )).toChar()
            }
            return String(array).intern()
        }

        // Entries are stored back to back; every entry after the first is preceded by its length as a char.
        private fun decodeSegments(
            result: Array<String>,
            start: Int,
            encoded: String,
            firstLength: Int,
            key: Int
        ): Int {
            var count = start
            var length = firstLength
            var offset = 0
            while (true) {
                result[count++] = decodeString(key, toMaskedChars(encoded.substring(offset, offset + length)))
                offset += length
                if (offset >= encoded.length) {
                    break
                }
                length = encoded[offset].code
                offset++
            }
            return count
        }
    }
}
