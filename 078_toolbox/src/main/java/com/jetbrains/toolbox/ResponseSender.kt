/*
 * Calls onUpgrade on the given writer with the stored client and config.current, which is read
 * when sendTo runs.
 */
package com.jetbrains.toolbox

internal class ResponseSender(private val client: ProductDescriptor,
                             private val config: ProjectEntry) : Function1<ResponseWriter, Unit> {
    override fun invoke(p1: ResponseWriter) {
        sendTo(p1)
    }

    fun sendTo(f: ResponseWriter) {
        f.onUpgrade(client, config.current)
    }
}
