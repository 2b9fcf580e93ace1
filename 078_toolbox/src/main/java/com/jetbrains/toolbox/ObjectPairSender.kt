/*
 * Forwards its two stored descriptors, in constructor order, to onUpgrade on the writer it is
 * invoked with.
 */
package com.jetbrains.toolbox

internal class ObjectPairSender(private val f: ProductDescriptor, private val s: ProductDescriptor) : Function1<ResponseWriter, Unit> {
    override fun invoke(p1: ResponseWriter) {
        sendPair(p1)
    }

    fun sendPair(f: ResponseWriter) {
        f.onUpgrade(this.f, s)
    }
}
