package com.jetbrains.toolbox

/** Runs the scheduler's check when the local feed is updated, then launches the feed update notifier. */
internal class LocalFeedListener(
    private val updateScheduler: UpdateScheduler2,
) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        onLocalFeed(p1)
    }

    fun onLocalFeed(unit: Unit) {
        updateScheduler.invokePerformCheck(ActionEvent.LOCAL_FEED_UPDATED)
        Tasks.launch(FeedUpdateNotifier(this))
    }

    companion object {
        private val lookupKey: String = decode(113, prepare(""))

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x69).toChar()
            }
            return chars
        }

        /** XORs each char with the key and a table value picked by the char's index. */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val tableValue = when (index % 7) {
                    0 -> 15
                    1 -> 9
                    2 -> 53
                    3 -> 97
                    4 -> 95
                    5 -> 122
                    else -> 105
                }
                chars[index] = (chars[index].code xor (key xor tableValue)).toChar()
            }
            return String(chars).intern()
        }
    }
}
