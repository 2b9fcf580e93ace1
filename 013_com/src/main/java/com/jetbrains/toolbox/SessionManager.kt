/*
 * Builds an EntryCatalog with sessionBuilder.buildPlan from the filtered local, remote, inactive
 * and active sources and the plugin state, stores it in sessionHolder, then publishes the
 * triggering event. Within this class only resolve writes the holder, and resolveDefault reads it
 * back without rebuilding. A companion string table is built once by XOR-decoding character
 * segments.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

/**
 * Resolves the current catalog from the local and remote sources, the configuration and the plugins.
 *
 * Each resolved catalog is stored and the triggering event is published to [sessions].
 */
class SessionManager(
    private val sessionHolder: StateHolder,
    private val config: PatchManager,
    private val idProvider: ItemSource2,
    private val sessionBuilder: ChangeProcessor,
    private val converter: ItemFilter,
    private val clock: PluginStateManager,
    private val pluginsProvider: List<StateProvider>
) : ProviderSource {

    /**
     * The bus is private, so outside code sees only its flow through sessions and can listen but
     * not dispatch.
     */
    private val sessionSubject = EventBus<ActionEvent>()

    override fun resolve(event: ActionEvent): EntryCatalog {
        ZVk.Zd.Zd(strings[3] + event)
        // Read once, so the same active snapshot goes to filterCandidates and, unfiltered,
        // straight to buildPlan.
        val active = this.config.active
        val targetEntry = sessionBuilder.buildPlan(
            converter.filterEntries(idProvider.localSources),
            converter.filterNamed(idProvider.remoteSources),
            converter.filterCandidates(config.inactive),
            converter.filterCandidates(active),
            active,
            clock.descriptors,
            pluginsProvider
        )
        // setState runs before dispatch, so listeners are notified only after the holder has been
        // given the new catalog.
        sessionHolder.setState(targetEntry)
        sessionSubject.dispatch(event)
        return targetEntry
    }

    override fun resolveDefault(): EntryCatalog {
        return sessionHolder.provide()
    }

    val sessions: ObservableSource<ActionEvent>
        get() = sessionSubject.flow

    companion object {
        /**
         * Walks length-prefixed segments: c gives the length of the current segment, and the
         * character after it gives the next length. The first source is decoded with key 66. When
         * it runs out, a second source is read with key 103, and i3 = 0 makes the loop stop at
         * that source's end.
         */
        private val strings: Array<String?> = run {
            val ss = arrayOfNulls<String>(9)
            var i = 0
            var s = ""
            var length = "".length
            var c = '\u0006'
            var i1 = -1
            var result: Array<String?>? = null
            outer@ while (true) {
                var i2 = 66
                i1++
                var s1 = s.substring(i1, i1 + c.code)
                var i3 = -1
                while (true) {
                    val s2 = decrypt(i2, toXorChars(s1))
                    if (i3 == 0) {
                        ss[i] = s2
                        i++
                        i1 += c.code
                        if (i1 < length) {
                            c = s[i1]
                        } else {
                            result = ss
                            break@outer
                        }
                    } else {
                        ss[i] = s2
                        i++
                        i1 += c.code
                        if (i1 < length) {
                            c = s[i1]
                            continue@outer
                        }
                        s = ""
                        length = "".length
                        c = '\u000b'
                        i1 = -1
                    }
                    i2 = 103
                    i1++
                    s1 = s.substring(i1, i1 + c.code)
                    i3 = 0
                }
            }
            result!!
        }

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 2).toChar()
            }
            return cs
        }

        /**
         * The mask cycles every 7 characters and is XORed with key first. For example, index 8
         * gives 8 % 7 = 1 and mask 50, and with key 66 the effective XOR is 112.
         */
        private fun decrypt(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                val mask = when (i % 7) {
                    0 -> 42
                    1 -> 50
                    2 -> 52
                    3 -> 33
                    4 -> 93
                    5 -> 50
                    else -> 2
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
