/*
 * Runs the handler for one product request directly with a progress handle, then records the
 * outcome. On failure it logs, reports the message to the refresh timer, records a failure entry
 * for the target item, request and version in the operation lock, and stops. On success it cleans
 * up the downloader's files for the request and version, calls onUpgrade on every package handler
 * through InitializeCallback, applies the request's handle to the target item and records a
 * success entry. In both cases the finally block refreshes app updates and unregisters the
 * progress handle.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7

internal class LaunchTask(
    private val serviceHub: ServiceHub,
    val request: ProductDescriptor,
    private val progressHandle: TransferTask,
    private val target: ToolboxItemState,
    val productVersion: ProductDescriptor
) : () -> Unit {
    override fun invoke() {
        this.execute()
    }

    fun execute() {
        try {
            try {
                this.serviceHub.runHandlerDirect(this.request, this.progressHandle)
                W7.i.a(stringTable[2] + this.request + stringTable[4])
            } catch (failure: Throwable) {
                W7.i.c(stringTable[5] + this.request + stringTable[3] + failure.message)
                this.serviceHub.refreshTimer.reportError(stringTable[1] + failure.message)
                this.serviceHub.operationLock.record(
                    this.target.getItemId(),
                    this.request.getId(),
                    this.productVersion.getId(),
                    stringTable[0]
                )
                // Returning here still runs the outer finally, so the progress handle is
                // unregistered on failure as well.
                return
            }

            // These steps sit outside the inner try, so a throw from any of them skips the success
            // record but still reaches the finally block.
            this.serviceHub.downloader.cleanUp(this.request, this.productVersion)
            this.serviceHub.forEachHandler(InitializeCallback(this))
            this.serviceHub.applyItemUpdate(this.target, this.request.getHandle())
            this.serviceHub.operationLock.record(
                this.target.getItemId(),
                this.request.getId(),
                this.productVersion.getId(),
                stringTable[6]
            )
        } finally {
            this.serviceHub.appUpdates.refresh()
            this.progressHandle.unregister()
        }
    }

    companion object {
        // Decoded from two packed sources; each segment after the first is prefixed by its length.
        private val stringTable: Array<String> = Array(7) { "" }.also { table ->
            var index = 0
            // The seven entries come from two sources; index carries over between them, so the
            // second source's segments are stored after the first's.
            for ((source, firstLength, key) in listOf(Triple("", 6, 106), Triple("", 12, 34))) {
                var length = firstLength
                var offset = -1
                while (true) {
                    offset++
                    table[index++] = decode(key, source.substring(offset, offset + length))
                    offset += length
                    if (offset >= source.length) break
                    // The char after each segment gives the next segment's length as its numeric
                    // code.
                    length = source[offset].code
                }
            }
        }

        private fun decode(key: Int, encoded: String): String {
            val chars = encoded.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x76).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 7
                    1 -> 106
                    2 -> 17
                    3 -> 9
                    4 -> 1
                    5 -> 44
                    else -> 118
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
