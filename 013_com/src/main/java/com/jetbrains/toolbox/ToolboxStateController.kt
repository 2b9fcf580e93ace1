/*
 * Reacts to file-state, settings and update-scheduler events, and navigates to an entry's version
 * when that entry is neither enabled nor supported. The constructor subscribes one handler to each
 * of the three sources, passing itself. Those handlers reach the controller's private members
 * through the static companion accessors. handleState drives the navigator, and subscribe starts
 * an ItemsProcessor coroutine.
 */
package com.jetbrains.toolbox

class ToolboxStateController(
    private val model: DescriptorProvider,
    private val navigator: Navigator,
    fileStateStore: FileStateStore,
    settingsStore: SettingsStore2,
    updateScheduler: UpdateScheduler2
) {

    /**
     * Each source gets its own handler object holding this controller; no subscription is stored,
     * so none is cancelled here.
     */
    init {
        fileStateStore.states.subscribe(EventForwarder(this))
        settingsStore.stateUpdates.subscribe(ChangeHandler(this))
        updateScheduler.observeTriggers().subscribe(ResetHandler(this))
    }

    private fun subscribe() {
        // Each call launches a new ItemsProcessor; nothing here prevents several from running at
        // once.
        CoroutineLauncher.launch(ItemsProcessor(this))
    }

    private fun handleState(entry: FileEntry) {
        // Returns early if either flag is set, so navigation happens only when the entry is
        // neither enabled nor supported.
        if (entry.isEnabled() || entry.isSupported()) {
            return
        }
        navigator.show(entry.version)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        /**
         * Exposes the private model, like the two accessors below, to code outside the class.
         */
        @JvmStatic
        fun getModel(controller: ToolboxStateController): DescriptorProvider {
            return controller.model
        }

        @JvmStatic
        fun dispatchState(controller: ToolboxStateController, entry: FileEntry) {
            controller.handleState(entry)
        }

        @JvmStatic
        fun triggerSubscribe(controller: ToolboxStateController) {
            controller.subscribe()
        }

        // Builds the table of encoded strings used by this class.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Entries are length-prefixed segments; the first source uses key 113, and after it
            // runs out the loop restarts on a second source with key 44.
            val ss = arrayOfNulls<String>(5)
            var i = 0
            var s = ""
            var length = "".length
            var c = '\u0005'
            var i1 = -1
            while (true) {
                var i2 = 113
                i1++
                var s1 = s.substring(i1, i1 + c.code)
                var i3 = -1
                while (true) {
                    val s2 = xorDecode(i2, toXorChars(s1))
                    if (i3 == 0) {
                        ss[i++] = s2
                        i1 += c.code
                        if (i1 < length) {
                            c = s[i1]
                        } else {
                            return ss as Array<String>
                        }
                    } else {
                        ss[i++] = s2
                        i1 += c.code
                        if (i1 < length) {
                            c = s[i1]
                            break
                        }
                        s = ""
                        length = "".length
                        c = '\u0005'
                        i1 = -1
                    }
                    i2 = 44
                    i1++
                    s1 = s.substring(i1, i1 + c.code)
                    i3 = 0
                }
            }
        }

        /**
         * A single-char input gets an extra XOR on its only char.
         */
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x30).toChar()
            }
            return cs
        }

        private fun xorDecode(i: Int, cs: CharArray): String {
            val length = cs.size
            var i2 = 0
            while (i2 < length) {
                val i7 = when (i2 % 7) {
                    0 -> 24
                    1 -> 5
                    2 -> 48
                    3 -> 94
                    4 -> 26
                    5 -> 81
                    else -> 48
                }
                cs[i2] = (cs[i2].code xor (i xor i7)).toChar()
                i2++
            }
            return String(cs).intern()
        }
    }
}
