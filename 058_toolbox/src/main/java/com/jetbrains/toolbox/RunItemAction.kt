/*
 * Finds the version selector matching the held request, prepares an operation for it with the flag
 * false, registers a task for its current version under the given download task, and runs
 * performUpdate at the selector's install location. Failures before the update show a notifier
 * error and return. The update itself is wrapped so that the install manager is released and the
 * task finished even if it throws.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

private class RunItemAction(private val app: AppManager, private val request: fR) : (EntrySet, DownloadTask) -> Unit {
    override fun invoke(p1: EntrySet, p2: DownloadTask) {
        prepareAndRun(p1, p2)
    }

    private fun prepareAndRun(entries: EntrySet, task: DownloadTask) {
        val selector = AppManager.getStateManager(app).snapshot().findSelector(request)
        if (selector == null) {
            AppManager.getNotifier(app).showError(strings[5])
            return
        }
        W7.i.b(strings[0] + selector.current.toDebugString())
        // A null operation ends here with strings[3] shown, before any task is registered.
        val operation = selector.prepareOperation(false, AppManager.getInstallManager(app))
            ?: run {
                AppManager.getNotifier(app).showError(strings[3])
                return
            }
        val itemTask = AppManager.getOperationRunner(app).addTaskFor(selector.current, task)
        if (itemTask == null) {
            val label = operation.source().label()
            // The message is strings[6], the operation source's label, strings[4] and then
            // ErrorHint text; the same text goes to W7.i.d and to the notifier.
            val msg = StringBuilder().append(strings[6]).append(label).append(strings[4]).append(
                ErrorHint.text()
            ).toString()
            W7.i.d(msg)
            AppManager.getNotifier(app).showError(msg)
            return
        }
        W7.i.a(strings[1] + operation)
        try {
            app.performUpdate(operation, itemTask, selector.currentInfo.location())
        } finally {
            // Reached only after a task was registered, so every path that calls performUpdate
            // ends with the install manager released and itemTask finished.
            AppManager.getInstallManager(app).release()
            itemTask.finish()
        }
    }

    companion object {

        private val strings: Array<String?>

        init {
            // decodes the packed string table, made of two blocks with their own keys
            val decoded = arrayOfNulls<String>(8)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var chunk = 19
            var pos = -1
            var key = 95
            var secondPart = false
            while (true) {
                pos++
                decoded[index++] = decodeString(key, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = encoded[pos].code
                    continue
                }
                if (secondPart) break
                encoded = ""
                length = encoded.length
                chunk = 21
                pos = -1
                key = 114
                secondPart = true
            }
            strings = decoded
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 24).toChar()
            }
            return chars
        }

        private fun decodeString(seed: Int, chars: CharArray): String {
            var index = 0
            val length = chars.size
            val key = seed
            while (true) {
                if (length <= (index)) {
                    return String(chars).intern()
                }
                val c = chars[index]
                val mask = when (index % 7) {
                    0 -> 91
                    1 -> 100
                    2 -> 99
                    3 -> 21
                    4 -> 68
                    5 -> 119
                    else -> 24
                }
                // At index 6 the mask is 24, so with key 95 the factor is 95 xor 24 = 71.
                chars[index] = (c.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
