/*
 * Runs the launch step for a URL request that OpenUrlTask has already resolved to a Checks value,
 * and reports whether it worked. The service comes from owner.serviceHub.appUpdates. If a project
 * is present, it opens that project first. It then opens the owner's URL. Each success is reported
 * through serviceHub.operationLock with true. Any failure is logged, sent to refreshTimer and
 * reported with false. The owner back-reference supplies both the shared ServiceHub and the URL,
 * so this task depends on OpenUrlTask's internal fields.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

class ConnectTask(
    private val owner: OpenUrlTask,
    private val checks: Checks,
    private val project: ProjectInfo?,
    private val id: String,
    private val label: String,
    private val scheme: String,
    private val extra: String?,
    private val request: String?
) : () -> Unit {

    override fun invoke() {
        connectAndReport()
    }

    fun connectAndReport() {
        // Checks.state is read once before any launch, and only decides whether the project branch
        // skips the URL launch.
        val flags = Checks.state
        try {
            val toolboxService =
                owner.serviceHub.appUpdates.a(checks)
            // The labeled block lets the project branch leave early with return@launch while still
            // reaching the success log after the block.
            run launch@{
                if (project != null) {
                    toolboxService.launchFile(project.name)
                    owner.serviceHub.operationLock.b(id, label, scheme, extra, true)
                    // With a non-null state, only the project is opened. With a null state, the
                    // URL is also opened below and success is reported a second time for the same
                    // id.
                    if (flags != null) {
                        return@launch
                    }
                }
                if (request != null && scheme == null) {
                    ErrorReporter2.throwAll(strings[0])
                }
                toolboxService.launchPath(owner.url)
                owner.serviceHub.operationLock.b(id, label, scheme, extra, true)
            }
            W7.i.b(strings[3] + this.owner.url)
        } catch (exc: Throwable) {
            W7.i.c(strings[2] + owner.url + strings[1] + exc.message)
            owner.serviceHub.refreshTimer.b(
                strings[5] + checks.handle.state + strings[4] + exc.message
            )
            owner.serviceHub.operationLock.b(id, label, scheme, extra, false)
        }
    }

    private companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the string table, stored as two length-prefixed segments with different keys.
        private fun buildStrings(): Array<String> {
            val ss = arrayOfNulls<String>(6)
            var i = 0
            var s = ""
            var length = s.length
            var c = 42
            var i1 = -1
            var key = 85
            var secondPart = false
            while (true) {
                i1++
                ss[i++] = decode(key, s.substring(i1, i1 + c))
                i1 += c
                if (i1 < length) {
                    c = s[i1].code
                    continue
                }
                if (secondPart) {
                    break
                }
                s = ""
                length = s.length
                c = 2
                i1 = -1
                key = 39
                secondPart = true
            }
            return ss.requireNoNulls()
        }

        /**
         * Each character is XORed with key xor a mask picked by its index mod 7. A one-character
         * input gets an extra XOR with 0x7f first. The result is interned.
         */
        private fun decode(key: Int, s: String): String {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x7f).toChar()
            }
            for (n in cs.indices) {
                val mask = when (n % 7) {
                    0 -> 26
                    1 -> 44
                    2 -> 64
                    3 -> 116
                    4 -> 100
                    5 -> 81
                    else -> 127
                }
                cs[n] = (cs[n].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
