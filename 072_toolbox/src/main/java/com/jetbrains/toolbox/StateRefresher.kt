/*
 * Rebuilds the merged state on request. refresh pulls lists from source, config and resolver and
 * filters most of them through locator. It passes them with the loaders to ItemMerger.buildState,
 * stores the result in the StateHolder and then tells session listeners which params triggered it.
 * currentState returns the last stored event without rebuilding anything.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

class StateRefresher(
    private val stateHolder: StateHolder,
    private val source: ProductManager,
    private val config: ProviderSource,
    private val merger: ItemMerger,
    private val locator: Filter,
    private val resolver: ProjectListManager,
    private val loaders: List<FeedSource2>
) : StateProvider {

    /**
     * Listeners reached through getSessions are notified only after the new state is stored, so a
     * listener calling currentState sees it.
     */
    private val sessionStore = ListenerRegistry<FeedEvent>()
    fun getSessions(): Observable<FeedEvent> = sessionStore.getView()

    override fun refresh(params: FeedEvent): ChangeEvent {
        W9.i.b(strings[5] + params)
        // Fetched once and used twice: filtered as the accounts list and unfiltered as the source
        // list that assignSources matches against.
        val available = source.getAvailable()
        // Filtered config items become the releases, filtered config entries the artifacts, and
        // the filtered installed list the installed apps.
        val state = merger.buildState(
            locator.filterItems(config.getItems()),
            locator.filterEntries(config.getEntries()),
            locator.filterOptions(source.getInstalled()),
            locator.filterOptions(available),
            available,
            resolver.getItems(),
            loaders
        )

        stateHolder.setState(state)
        sessionStore.notifyListeners(params)
        return state
    }

    override fun currentState(): ChangeEvent = stateHolder.getState()
    companion object {
        // Message table, stored encoded and decoded once when the class loads.
        private val strings: Array<String?> = arrayOfNulls<String>(9).also { table ->
            var index = 0
            for ((data, firstLength, key) in listOf(Triple("", 11, 48), Triple("", 6, 106))) {
                var offset = 0
                var length = firstLength
                while (true) {
                    // Decodes chunks the same way as ItemMerger's table, but with this class's own
                    // keys, salts and mask constant.
                    table[index++] = decode(key, mask(data.substring(offset, offset + length)))
                    offset += length
                    if (offset >= data.length) {
                        break
                    }
                    length = data[offset].code
                    offset++
                }
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x44).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 22
                    1 -> 65
                    2 -> 80
                    3 -> 11
                    4 -> 42
                    5 -> 23
                    else -> 68
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
