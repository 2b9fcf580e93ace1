/*
 * Keeps the current plugin and tool lists behind the Repository contract and tells subscribers
 * when they change. refresh runs a list-sync lambda under a lock and fires the refresh listeners
 * after unlocking, only if the lambda reported a change. loadPlugins instead parses a bundled
 * resource and replaces the plugin list directly. A Downloader is built from three table strings,
 * the middle one wrapping the channel name.
 */
package com.jetbrains.toolbox

import b.a.Cu

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref

import org.tinylog.a.W7

class PluginRepository(private val environment: CertChainValidator, channel: String, private val settings: UpdateChecker, stateManager: StateManager) : Repository {
    private val refreshListeners = ListenerRegistry<Unit>()
    private val downloader = Downloader(environment, listOf(
        strings[11],
        "${strings[5]}$channel${strings[2]}",
        strings[3]
    ), stateManager, settings)
    private var pluginList: List<PackageInfo> = emptyList()
    private var toolList: List<ProductConfig> = emptyList()
    private val lock = ReentrantLock()

    /**
     * Returns a copy made at call time, so the caller's list is its own.
     */
    override val plugins: List<PackageInfo>
        get() {
            return pluginList.toList()
        }
    override val tools: List<ProductConfig>
        get() {
            return toolList.toList()
        }
    override val refreshState: ChangeFlow<Unit>
        get() = this.refreshListeners.flow

    override fun refresh(force: Boolean): Boolean {
        // This mutable holder lets the lambda report whether anything changed; it is read after
        // the lock is released.
        val changed = Ref.BooleanRef()
        lock.withLock {
            Cu.a(null, ListSyncLambda(null, this, force, changed), 1, null)
        }
        // Listeners are fired outside the lock, so their handlers do not run while the lock is
        // held.
        if (changed.element) {
            CacheHelper.fire(refreshListeners)
        }
        return changed.element
    }

    fun loadPlugins() {
        W7.i.a(strings[9])
        val resource = strings[1]
        val data = javaClass.getResourceAsStream(resource).readAllBytes()
        val result = try {
            Parser(environment).parseBundle(resource, data)
        } catch (ex: Throwable) {
            W7.i.d(ex, strings[0])
            return
        }
        this.pluginList = result.feedItems
        CacheHelper.fire(refreshListeners)
    }

    companion object {
        // Encrypted string table, decoded once when the class loads.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(12)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // The first pass starts with a fixed chunk length and seed; the second pass switches
            // both before reading again into the same array.
            var chunkLength = '\u001d'.code
            var offset = -1
            var seed = 45
            var secondPass = false
            while (true) {
                offset++
                val chunk = blob.substring(offset, offset + chunkLength)
                result[count++] = decode(seed, unmask(chunk))
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (secondPass) {
                    break
                }
                blob = ""
                blobLength = blob.length
                chunkLength = '\u000f'.code
                offset = -1
                seed = 81
                secondPass = true
            }
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 50
                    1 -> 69
                    2 -> 23
                    3 -> 69
                    4 -> 42
                    5 -> 109
                    else -> 113
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
