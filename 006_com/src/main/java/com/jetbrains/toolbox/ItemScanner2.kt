/*
 * Walks the items held by the item manager and hands the key of each one that is not busy, locked
 * or kept to the channel cache's saveItem. Construction subscribes three collectors, each given
 * this scanner and null, to the settings-store queue, the settings-change flow and the installer's
 * reason flow. The private scan is reachable from outside only through the companion's runScan.
 * Its log text comes from a companion table that is built once, when the companion loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalItem
import org.tinylog.kotlin.Logger

internal class ItemScanner2(
    private val itemManager: ItemManager,
    private val itemCleaner: ChannelCache,
    channelSettings: FileSettingsStore,
    selfSettings: SettingsManager,
    applicationManager: UpdateInstaller
) {
    init {
        channelSettings.queue.subscribe(ShellLaunchersStateCollector(this, null))
        selfSettings.changesFlow().subscribe(ShellLaunchersPairCollector(this, null))
        applicationManager.reasonFlow().subscribe(ShellLaunchersRequestCollector(this, null))
    }

    private fun scanItems() {
        // When the debug string table is non-null, the loop below stops after the first item it
        // cleans; when it is null, every item is visited.
        val ss = DebugFlags.stringTable
        Logger.info(strings[4])
        val ss1 = ss
        for (item in itemManager.state().items()) {
            cleanItem(item)
            if (ss1 != null) break
        }
    }

    private fun cleanItem(item: LocalItem) {
        when {
            // Busy, locked and kept items are left alone, and only the remaining items reach the
            // cache; each check simply returns, so their order does not change the outcome.
            item.isBusy() -> return
            item.isLocked() -> return
            item.isKept() -> return
        }
        itemCleaner.saveItem(item.key())
    }

    companion object {
        // Decoded string constants
        private val strings: Array<String> = run {
            val ss = Array(6) { "" }
            var i = 0
            var s = ""
            var length = "".length
            var c1 = '\u0005'
            var i1 = -1
            // Each segment is preceded by a character whose code gives its length. The first pass
            // decodes with one key, and once its data is used up the state is reset for a second
            // pass with another key.
            l1@ while (true) {
                var i3 = 126
                i1++
                var s1 = s.substring(i1, i1 + c1.code)
                var i4 = -1
                while (true) {
                    val s2 = decodeString(i3, xorChars(s1))
                    when (i4) {
                        0 -> {
                            ss[i++] = s2
                            i1 += c1.code
                            if (i1 >= length) break@l1
                            c1 = s[i1]
                        }
                        else -> {
                            ss[i++] = s2
                            i1 += c1.code
                            if (i1 < length) {
                                c1 = s[i1]
                                continue@l1
                            }
                            s = ""
                            length = "".length
                            c1 = '1'
                            i1 = -1
                        }
                    }
                    i3 = 98
                    i1++
                    s1 = s.substring(i1, i1 + c1.code)
                    i4 = 0
                }
            }
            ss
        }

        /**
         * Lets code outside the class start a scan, since scanItems itself is private.
         */
        fun runScan(s: ItemScanner2) {
            s.scanItems()
        }

        /**
         * Only a one-character segment is XORed with a fixed mask here; longer segments reach
         * decodeString unchanged.
         */
        private fun xorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x7e).toChar()
            }
            return cs
        }

        /**
         * Each character is XORed with the key combined with a value chosen by its position modulo
         * 7, so the pattern repeats every seven characters. The result is interned, so equal
         * decoded strings share one instance.
         */
        private fun decodeString(i: Int, cs: CharArray): String {
            val length = cs.size
            var i3 = 0
            while (true) {
                if (length <= i3) {
                    return (String(cs) as java.lang.String).intern()
                }
                val c = cs[i3]
                val i8 = when (i3 % 7) {
                    0 -> 16
                    1 -> 39
                    2 -> 78
                    3 -> 91
                    4 -> 49
                    5 -> 13
                    else -> 126
                }
                cs[i3] = (c.code xor (i xor i8)).toChar()
                i3++
            }
        }
    }
}
