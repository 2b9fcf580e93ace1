package com.jetbrains.toolbox

/** Passes the tool's name, update channel and mode to the given store. */
internal class StateApplier(
    private val state: InstalledTool,
    private val mode: Int,
) : (SettingsStore) -> Unit {
    override fun invoke(p1: SettingsStore) {
        applyState(p1)
    }

    fun applyState(store: SettingsStore) {
        store.insertItem(state.name, state.updateChannel, mode)
    }

    companion object {
        private val lookupKey: String = decode(87, prepare(""))

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        /** XORs each char with the key and a table value picked by the char's index. */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val tableValue = when (index % 7) {
                    0 -> 44
                    1 -> 92
                    2 -> 108
                    3 -> 126
                    4 -> 5
                    5 -> 44
                    else -> 98
                }
                chars[index] = (chars[index].code xor (key xor tableValue)).toChar()
            }
            return String(chars).intern()
        }
    }
}
