/*
 * A connection task that, when run, sends the session body's name and URL as a RemoteConfig
 * through RequestHelper.transferPayload and acts on the UpdateResult it gets back. If the result's
 * name matches a table entry, an IntelliJUpdateFetchCoroutine is started for this task. Any other
 * non-null result is only logged.
 */
package com.jetbrains.toolbox.http

import c.a.DT
import c.a.a
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.Segment
import com.jetbrains.toolbox.ToolboxItem
import org.tinylog.kotlin.Logger

internal class ServiceTask(
    val applicationManager: ApplicationManager,
    local: ToolboxItem,
    private val session: Segment,
) : AbstractConnectionTask(local) {

    /**
     * Two tasks are equal only if the parent check passes and their session bodies are equal.
     * hashCode can stay the parent's, because every equal pair already agrees under super.equals.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) && (other as? ServiceTask)?.session?.body == session.body
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    override suspend fun execute() {
        val op = strings[6]
        // Only name and url come from the session, so the timeout is the 10000 default.
        val config = RemoteConfig(session.body.name(), session.body.url())
        val res = RequestHelper.transferPayload<UpdateResult>(connection, op, config)
        // Through the ?. operator a null result fails this check and the else branch too, so
        // nothing happens for it.
        if (res?.name == strings[0]) {
            DT.a {
                IntelliJUpdateFetchCoroutine(this@ServiceTask)
            }
        } else if (res != null) {
            Logger.info(strings[3] + connection.name() + ' ' + connection.version() + strings[4])
        }
    }

    override fun toString(): String {
        // Lists the connection's version, then the item's type, name and build, then the session
        // body's name, closing with ')'.
        return strings[2] + connection.version() + strings[9] + connection.item().type() + strings[1] + connection.item().name() +
                strings[10] + connection.item().build() + strings[7] + session.body.name() + ')'
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Rebuilds the string table from its encoded, length-prefixed form.
        private fun decodeStrings(): Array<String> {
            val table = Array(13) { "" }
            var count = 0
            // Entries fill the 13-slot table in order, with the second group continuing where the
            // first stopped.
            for ((key, encoded, firstLength) in listOf(Triple(71, "", 8), Triple(110, "", 6))) {
                var position = 0
                var length = firstLength
                while (true) {
                    table[count++] = decode(key, encoded.substring(position, position + length))
                    position += length
                    if (position >= encoded.length) break
                    length = encoded[position].code
                    position++
                }
            }
            return table
        }

        private fun decode(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x2d).toChar()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 112
                    1 -> 81
                    2 -> 42
                    3 -> 107
                    4 -> 20
                    5 -> 85
                    else -> 45
                }
                // Example: key 71 at index 0 uses mask 112, so that char is XORed with 71 xor 112
                // = 55.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
