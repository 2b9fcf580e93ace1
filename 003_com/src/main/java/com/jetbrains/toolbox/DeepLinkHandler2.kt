/*
 * Receives URI strings and config events and hands each one to work started through Launcher, so
 * neither entry point runs that work itself. handleUri parses the URI's query and looks up one
 * parameter; if it is present, the method logs it and launches a RemoteSyncTask with it.
 * handleEvent launches a DispatchToHandlers for the builder. Both tasks receive this handler, and
 * the companion's get functions expose its private collaborators and state notifier to them.
 * Observers read ProductInfo2 changes through state, which is the view of that notifier.
 */
package com.jetbrains.toolbox

import com.common.base.core.model.ConfigBuilder
import java.net.URI
import org.tinylog.kotlin.Logger

class DeepLinkHandler2(
    private val config: ChainVerifier,
    private val dispatcher: SettingsStore,
    private val store: RequestOptions,
    private val handlers: List<SessionHandler>,
    private val logger: Notifier,
) {
    /**
     * Private source of state updates; outside this class it is reachable through getStateSubject.
     */
    private val stateSubject: ChangeNotifier<ProductInfo2> = ChangeNotifier()

    /**
     * Reads the notifier's view again on every access rather than caching it.
     */
    val state: Flow<ProductInfo2> get() = stateSubject.view

    fun handleUri(s: String) {
        // Values are looked up by name in the parsed query map, and the parameter name comes from
        // table slot 1.
        val queryParams = FileUtils2.parseQuery(URI(s))
        val sources = queryParams[strings[1]]

        // A URI without that parameter does nothing: nothing is logged and no task is launched.
        sources?.let { source ->
            Logger.info(strings[2] + source)
            Launcher.launch(RemoteSyncTask(this, source))
        }
    }

    fun handleEvent(builder: ConfigBuilder) {
        // The builder is passed on unchanged and nothing is checked here.
        Launcher.launch(DispatchToHandlers(this, builder))
    }

    companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(9)
            var count = 0
            var blob = ""
            var length = blob.length
            // Both blobs start with a 15-char first chunk; for the second blob the key changes
            // from 112 to 36.
            var chunkLength = 15
            var offset = -1
            var key = 112
            var secondBlob = false

            // Every chunk after the first is preceded by a char holding its length.
            while (true) {
                offset++
                decoded[count++] = decode(key, toXorChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (secondBlob) break
                blob = ""
                length = blob.length
                chunkLength = 15
                offset = -1
                key = 36
                secondBlob = true
            }

            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }

        /**
         * Each get function returns the stored reference as it is, giving launched tasks access to
         * the private constructor fields.
         */
        fun getDispatcher(handler: DeepLinkHandler2): SettingsStore {
            return handler.dispatcher
        }

        fun getStore(handler: DeepLinkHandler2): RequestOptions {
            return handler.store
        }

        fun getConfig(handler: DeepLinkHandler2): ChainVerifier {
            return handler.config
        }

        fun getHandlers(handler: DeepLinkHandler2): List<SessionHandler> {
            return handler.handlers
        }

        fun getLogger(handler: DeepLinkHandler2): Notifier {
            return handler.logger
        }

        fun getStateSubject(handler: DeepLinkHandler2): ChangeNotifier<ProductInfo2> {
            return handler.stateSubject
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-char chunks get the extra 0x4b XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x4b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Under key 112, char 0 uses the mask 112 xor 100 = 20.
                val k = when (i % 7) {
                    0 -> 100
                    1 -> 82
                    2 -> 1
                    3 -> 81
                    4 -> 6
                    5 -> 51
                    else -> 75
                }
                chars[i] = (chars[i].toInt() xor (key xor k)).toChar()
            }
            return String(chars).intern()
        }
    }
}
