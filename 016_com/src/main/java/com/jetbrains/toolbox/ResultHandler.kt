/*
 * Finishes a task result: a non-null EntryCollection goes to the callback together with the stored
 * TaskHandle, and a null one is reported as an error through the module's error reporter. In both
 * branches the handle is disposed after the callback or the error report. The error text is
 * decoded once into a static field with this class's own seven-mask table.
 */
package com.jetbrains.toolbox

class ResultHandler(private val module: ClientModule, private val callback: (EntryCollection, TaskHandle) -> Unit, private val state: TaskHandle) : (EntryCollection?) -> Unit {
    companion object {
        private val message = decode(49, scramble(""))

        // Prepares a packed constant for decoding
        private fun scramble(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        // Decodes a packed constant with this class's key table
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 39
                    1 -> 120
                    2 -> 102
                    3 -> 95
                    4 -> 43
                    5 -> 107
                    else -> 56
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun invoke(entries: EntryCollection?) {
        handleResult(entries)
    }

    fun handleResult(entries: EntryCollection?) {
        // flags is only tested for null, never read.
        val flags = InstalledApp.getStrings()
        if (entries != null) {
            callback(entries, state)
            // When entries arrived and getStrings() returned non-null, the same error is still
            // shown after the callback has run.
            if (flags != null) ClientModule.errorReporterOf(module).showError(message)
        } else {
            ClientModule.errorReporterOf(module).showError(message)
        }
        // This sits after both branches, so the handle is released after the callback completes
        // normally or after the error report.
        state.dispose()
    }
}
