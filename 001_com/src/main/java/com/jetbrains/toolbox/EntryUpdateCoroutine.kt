/*
 * Decides whether an update pass runs now or is handed to the update checker's scheduler. A
 * companion initializer fills a four-slot string table once per class load: it splits packed
 * blocks into length-prefixed segments and XOR-masks each character, and invoke later reads slot 1
 * as a translated task title. When there is work to do, only USER_REQUEST and WINDOW_SHOWN act at
 * once. Any other reason calls triggerSchedule and returns.
 */
package com.jetbrains.toolbox

internal class EntryUpdateCoroutine(private val updateChecker: UpdateChecker) : suspend (UpdateReason) -> Unit {
    companion object {
        private lateinit var strings: Array<String>

        init {
            val result = Array(4) { "" }
            // The second call starts at the index the first one returned, so both blocks fill
            // consecutive slots of the same table.
            val count = unpack("", 10, 89, result, 0)
            unpack("", 20, 95, result, count)
            strings = result
        }

        // A block holds length-prefixed segments; the length of the first one is passed in.
        private fun unpack(data: String, firstLength: Int, key: Int, result: Array<String>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                // Each pass decodes length chars from position. Then the char after the segment
                // gives the next length; a prefix with code 5 means the next segment spans five
                // chars. The returned index is the next free slot.
                result[index++] = decode(key, prepare(data.substring(position, position + length)))
                position += length
                if (position >= data.length) {
                    return index
                }
                length = data[position].code
                position++
            }
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Single-char segments get this extra XOR on top of the normal mask applied in
                // decode.
                chars[0] = (chars[0].code xor 0x55).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            chars.forEachIndexed { index, data: Char ->
                val i = when (index % 7) {
                    0 -> 120
                    1 -> 63
                    2 -> 75
                    3 -> 24
                    4 -> 10
                    5 -> 99
                    else -> 85
                }
                chars[index] = (data.code xor (key xor i)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

    override suspend fun invoke(updateReason: UpdateReason) {
        // The immediate update check needs both a pending update in the store and auto-update
        // enabled in the current settings.
        if (updateChecker.getStore().hasUpdate() &&
            updateChecker.getSettings().getCurrent().getAutoUpdate().isEnabled()
        ) {
            if (updateReason != UpdateReason.USER_REQUEST && updateReason != UpdateReason.WINDOW_SHOWN) {
                updateChecker.triggerSchedule()
                return
            }
            // The getEnabled() check decides whether the forced checkForUpdate(true) call runs.
            if (updateChecker.getEnabled().invoke()) {
                updateChecker.getStore().checkForUpdate(true)
            }
        }

        val model = updateChecker.getNotifier().getModel()
        for (element in model.getEntries()) {
            // Each selected entry starts its own NORMAL task that runs checkItems over the whole
            // model. awaitCompletion makes these passes run one after another.
            if (element.hasSelection()) {
                // This applies the same reason filter as above, so a background reason defers at
                // the first selected entry.
                if (updateReason != UpdateReason.USER_REQUEST && updateReason != UpdateReason.WINDOW_SHOWN) {
                    updateChecker.triggerSchedule()
                    return
                }
                val addTaskNamed = updateChecker.getFeedClient().addTaskNamed(i18n.tr(strings[1]), TaskStatus.NORMAL)
                updateChecker.checkItems(model, addTaskNamed)
                addTaskNamed.awaitCompletion()
            }
        }
    }
}
