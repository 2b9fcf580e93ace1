/*
 * Coordinates feed checks. Construction hooks handlers for local and remote feed changes, channel
 * settings, detected projects and token state onto their sources, each handler holding this host.
 * check decides whether a request runs now; an accepted one is queued on AppEvents as a task, and
 * some throttled ones are forwarded to listeners as events instead.
 */
package com.jetbrains.toolbox

import java.time.Instant

import org.tinylog.a.W9

internal class FeedHost(private val manager: ProductManager,
                        private val downloader: ProviderSource, private val installer: FeedSource,
                        provider: ProjectListManager, userProvider: FileDataStore,
                        tokenManager: TokenManager) {

    private val TIMEOUT = 300L

    init {

        manager.changes.subscribe(LocalFeedUpdatedHandler(this))
        downloader.changes.subscribe(RemoteFeedUpdatedHandler(this))

        userProvider.cache.subscribe(ChannelSettingsUpdatedHandler(this))
        provider.state.subscribe(ProjectsDetectedHandler(this))

        tokenManager.stateChanges.subscribe(StateChangesHandler(this))
    }

    companion object {
        private val strings: Array<String?> = buildStrings()

        // Splits each packed literal into length-prefixed chunks and decodes them in order.
        private fun buildStrings(): Array<String?> {
            val table = arrayOfNulls<String>(10)
            val count = unpack("", 8, 83, table, 0)
            unpack("", 6, 72, table, count)
            return table
        }

        /**
         * Fills table from start. The first chunk has length firstLength, and each later chunk's
         * length is the char code just before it. Returns the next free index, so a second call
         * can append after the first.
         */
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var index = 0
            var length = firstLength
            while (true) {
                table[count++] = decode(key, packed.substring(index, index + length))
                index += length
                if (index >= packed.length) return count
                length = packed[index].code
                index++
            }
        }

        /**
         * Each char is XORed with key XOR a mask picked by position modulo 7. A one-char input is
         * XORed once more first.
         */
        private fun decode(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 88
                    1 -> 40
                    2 -> 95
                    3 -> 29
                    4 -> 100
                    5 -> 39
                    else -> 103
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    val events = ListenerRegistry<ActivationReason>()

    val eventSource: EventSource<ActivationReason>
        get() = events.asSource()

    /**
     * Set at construction, so non-user checks in the first 300 seconds are throttled.
     */
    private var lastCheck = Instant.now()

    fun subscribe(function: (FeedSnapshot) -> Unit) {
        var task = SubscribeTask(this, function)
        AppEvents.submit(task)
    }

    fun check(trigger: ActivationReason) {

        // Example: last check at t=100 s and a trigger at t=250 s gives a deadline of 400, which
        // is after 250, so any trigger except USER_REQUEST stops here.
        if (trigger != ActivationReason.USER_REQUEST &&
            lastCheck.plusSeconds(TIMEOUT).isAfter(Instant.now())
        ) {
            if (trigger != ActivationReason.WINDOW_SHOWN &&
                trigger != ActivationReason.SCHEDULED_UPDATE &&
                trigger != ActivationReason.BEFORE_DOWNLOAD
            ) {
                // Throttled triggers other than these three are still passed on as an event
                // instead of a check.
                postEvent(trigger)
            }
            return
        }

        // Stamped when the task is queued, not when it finishes, so calls that arrive while it
        // runs are already throttled.
        lastCheck = Instant.now()

        var task = CheckTask(this, trigger)
        AppEvents.submit(task)

    }

    private fun runCheck(trigger: ActivationReason) {
        val start = System.currentTimeMillis()
        installer.checkFor(trigger)
        // Elapsed wall-clock milliseconds of the installer check, logged with the trigger.
        val diff = System.currentTimeMillis() - start
        W9.i.a("${strings[1]}$diff${strings[9]}$trigger")
    }

    private fun postEvent(trigger: ActivationReason) {
        AppEvents.submit(DispatchTask(this, trigger))
    }
}
