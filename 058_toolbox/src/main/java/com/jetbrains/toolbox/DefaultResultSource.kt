/*
 * Builds the current EntrySet on demand and caches it. compute gathers installed and hidden
 * instances from the VersionManager, plugins and tools from the Repository (turned into entries
 * and configs by the ItemFilter), and accounts from Preferences. It hands all of these, with the
 * DocumentStore list, to SyncEngine.buildResult. The result is stored in the EntryStateHolder
 * before the trigger is published, so a listener reacting to the event sees the new set through
 * snapshot. snapshot only reads the holder and never recomputes.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class DefaultResultSource(
    private val store: EntryStateHolder,
    private val config: VersionManager,
    private val source: Repository,
    private val builder: SyncEngine,
    private val resolver: ItemFilter,
    private val provider: Preferences,
    private val providers: List<DocumentStore>
) : ResultSource
{
    // Receives each trigger only after its result has been stored; observe exposes these triggers
    // as a stream.
    private val subject = ListenerRegistry<UpdateTrigger>()

    override fun compute(trigger: UpdateTrigger): EntrySet
    {
        W7.b("${messages[6]}$trigger")
        // The installed instances are used twice: as this raw list and, converted by the
        // ItemFilter, as remoteProducts.
        val localProducts = config.getInstances()
        val entries = resolver.toEntries(source.getPlugins())
        val items = resolver.toConfigs(source.getTools())
        val hiddenProducts = resolver.toDescriptors(config.getHiddenInstances())
        val remoteProducts = resolver.toDescriptors(localProducts)
        val accounts = provider.getAccounts()
        // Arguments bind by position: hiddenProducts fills buildResult's localProducts parameter,
        // remoteProducts fills remoteProducts, and the raw instance list fills its hiddenProducts
        // parameter.
        val result = builder.buildResult(entries, items, hiddenProducts, remoteProducts, localProducts, accounts, providers)
        store.setEntrySet(result)
        subject.publish(trigger)
        return result
    }

    override fun snapshot(): EntrySet
    {
        return store.getEntrySet()
    }
    fun observe(): EventStream<UpdateTrigger> = subject.getFlow()

    companion object {
        // Filled once by the companion init and read by fixed index in the log calls.
        private val messages: Array<String>

        // decodes the message table used for log output
        init {
            // Nine slots are filled from two parts, each read as chunks whose length comes from
            // the character before them; the unchecked cast below assumes every slot was filled.
            val values = arrayOfNulls<String>(9)
            var outIndex = 0
            var s = ""
            var cLimit = "".length
            var cSize = '\u0007'.code
            var cIndex = -1
            var key = 0x36
            var secondPart = false
            while (true) {
                cIndex++
                values[outIndex++] = xorDecode(key, toXorChars(s.substring(cIndex, cIndex + cSize)))
                cIndex += cSize
                if (cIndex < cLimit) {
                    cSize = s[cIndex].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // the second part of the table uses another key
                s = ""
                cLimit = "".length
                cSize = '\u0005'.code
                cIndex = -1
                key = 0x32
                secondPart = true
            }
            @Suppress("UNCHECKED_CAST")
            val table = values as Array<String>
            messages = table
        }

        // Each character is XORed with the part key and with one of seven mask values chosen by
        // its position modulo 7, so the mask repeats every seven characters.
        private fun xorDecode(key: Int, chars: CharArray): String {
            var i = 0
            val m = chars.size
            while (i < m) {
                val k = when (i % 7) {
                    0 -> '\u0037'.code
                    1 -> '\u004E'.code
                    2 -> '\u006F'.code
                    3 -> '\u001A'.code
                    4 -> '\u004A'.code
                    5 -> '\u001B'.code
                    else -> '\u0012'.code
                }
                chars[i] = ((chars[i].code xor key xor k).toChar())
                i++
            }
            return String(chars).intern()
        }

        // A one-character chunk gets an extra XOR with the last mask value before the main pass.
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x0012).toChar()
            }
            return cs
        }
    }
}
