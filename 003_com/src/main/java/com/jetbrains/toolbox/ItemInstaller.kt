/*
 * Installer whose uninstall hook decides whether to pass an app's settings and license node to the
 * callback given at construction. onUninstall does nothing when the license node is null or empty.
 * Otherwise it walks ToolboxInstallManager.installedItems and returns early if another, undetected
 * install with the same name exists on a different channel. Only when no item blocks it does it
 * hand a message to W7.i.b and call the callback. Its strings, including the id, come from a table
 * decoded once by the same length-prefixed scheme used in the other files.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

class ItemInstaller(
    private val repository: ToolboxInstallManager,
    private val callback: (ProductInfo2, fR) -> Unit
) : BaseInstaller() {

    companion object {
        private val strings10: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks, each part prefixed by its length
        private fun decodeStrings(): Array<String> {
            val parts = arrayOfNulls<String>(7)
            var count = 0
            var data = ""
            var length = data.length
            var partLength = 6
            var offset = -1
            var key = 23
            var lastBlock = false
            while (true) {
                offset++
                parts[count++] = decrypt(key, scramble(data.substring(offset, offset + partLength)))
                offset += partLength
                if (offset < length) {
                    partLength = data[offset].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                data = ""
                length = data.length
                partLength = 18
                offset = -1
                key = 111
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return parts as Array<String>
        }

        private fun scramble(s: String): CharArray {
            val p = s.toCharArray()
            if (p.size < 2) {
                p[0] = (p[0].code xor 0x7d).toChar()
            }
            return p
        }

        private fun decrypt(key: Int, p: CharArray): String {
            for (i in p.indices) {
                val mask = when (i % 7) {
                    0 -> 0x5e
                    1 -> 0x79
                    2 -> 0x55
                    3 -> 0x5e
                    4 -> 0x75
                    5 -> 0x56
                    else -> 0x7d
                }
                p[i] = (p[i].code xor (key xor mask)).toChar()
            }
            return String(p).intern()
        }
    }

    /**
     * The id is fixed for the class: it is always entry 5 of the decoded table.
     */
    override val id: String
        get() = strings10[5]

    override fun onUninstall(app: InstalledApp) {

        val flowGuard = InstalledApp.buffer
        val settings = app.settings
        val licenseNode = settings.licenseNode
        // The callback needs a non-empty license node, so returning here skips both the callback
        // and the message.
        if (licenseNode.isNullOrEmpty()) {
            return
        }

        for (item in repository.installedItems) {

            // A same-named item blocks only if its channel differs and isDetected is false, so an
            // entry on the app's own channel never blocks.
            if (item.name == app.name && item.channelId != app.channelId && !item.isDetected) {
                W7.i.b(strings10[3] + app.name)
                return
            }

            // When InstalledApp.buffer is null the loop stops after the first item, so only that
            // item is compared.
            if (flowGuard == null) {
                break
            }
        }

        val logger = W7.i
        logger.b(strings10[4] + app.name + strings10[2])
        // This is reached whenever no item matched, including when installedItems is empty.
        this.callback(settings, licenseNode)

    }
}
