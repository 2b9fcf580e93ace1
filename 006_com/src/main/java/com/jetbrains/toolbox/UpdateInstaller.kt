/*
 * UpdateInstaller keeps the collaborators and state for an update task that also takes part in the
 * app lifecycle. Its companion object builds a static table of 199 strings when the class loads.
 * The table comes from two encoded sources, read in two rounds with different keys. Each round
 * reads length-prefixed chunks and decodes each one into the next slot.
 */
package com.jetbrains.toolbox

import core.app.Lifecycle
import core.app.settings.SettingsStore
import java.time.Instant
import java.util.Timer

/**
 * Every collaborator is kept as a private read-only field.
 */
class UpdateInstaller(
    private val timer: Timer,
    private val checkRequests: CertificateFlowHolder<Unit>,
    private val reasonQueue: CertificateFlowHolder<UpdateReason>,
    private val requestFlow: CertificateFlowHolder<UpdateRequest>,
    private val eventFlow: CertificateFlowHolder<UpdateEvent>,
    private val checkIntervalMillis: Long,
    private val userSession: UserSession,
    private val channelManager: ChannelManager,
    private val feedbackSender: FeedbackSender,
    private val installer: Installer,
    private val appLauncher: AppLauncher,
    private val notifier: Notifier,
    private val cacheStore: CacheStore,
    private val downloader: Downloader,
    private val clock: Clock,
    private val dispatcher: Dispatcher,
    private val proxyResolver: ProxyResolver,
    private val settings: SettingsManager,
    private val configLoader: ConfigLoader,
    private val licenseStore: LicenseStore,
    private val observerRegistry: ObserverRegistry,
    private val observers: List<UpdateObserver>,
    private val updateScheduler: UpdateScheduler,
    private val updateHooks: List<UpdateHook>,
    private val statusStore: UpdateStatusStore,
) : UpdateTask, Lifecycle {

    /**
     * lastRun and lastCheck stay null until they are assigned, and failureCount starts at zero.
     */
    private var lastRun: Instant? = null
    private var failureCount: Int = 0
    private var lastCheck: Instant? = null
    private var elapsedMs: Long = 0
    private var mutex: SettingsStore? = null

    companion object {
        /**
         * Assigned only when decoding finishes, so reading it before then throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var strings: Array<String?>

        // Decodes the string table used by this class.
        init {
            // count is the next free slot, so a 200th decoded value would throw
            // ArrayIndexOutOfBoundsException.
            val decoded = arrayOfNulls<String>(199)
            var count = 0
            var encoded = ""
            var encodedLength = "".length
            // The first chunk length comes from a character code, and each later length is the
            // character just after the previous chunk.
            var chunkLength = '\u0016'.code
            var pos = -1
            outer@ while (true) {
                var key = 65
                pos++
                var chunk = encoded.substring(pos, pos + chunkLength)
                var phase = -1
                while (true) {
                    val value = decodeString(key, unpackChars(chunk))
                    // Phase 0 marks the second source, and when it runs out the table is
                    // published.
                    if (phase == 0) {
                        decoded[count++] = value
                        pos += chunkLength
                        if (pos < encodedLength) {
                            chunkLength = encoded[pos].code
                        } else {
                            strings = decoded
                            break@outer
                        }
                    } else {
                        decoded[count++] = value
                        pos += chunkLength
                        if (pos < encodedLength) {
                            chunkLength = encoded[pos].code
                            continue@outer
                        }
                        // The first source is exhausted, so the loop switches to the second source
                        // with its own first length and key.
                        encoded = ""
                        encodedLength = "".length
                        chunkLength = '\u0019'.code
                        pos = -1
                    }
                    // Every chunk of the second source is decoded with this key.
                    key = 51
                    pos++
                    chunk = encoded.substring(pos, pos + chunkLength)
                    phase = 0
                }
            }
        }
    }
}
