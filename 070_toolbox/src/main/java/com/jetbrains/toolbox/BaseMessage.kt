/*
 * Root of the sealed message hierarchy. The write functions in the message classes call its
 * companion's writeBase first, but writeBase emits nothing, so every element index belongs to the
 * subclass.
 */
package com.jetbrains.toolbox

import c.b.Gs
import c.b.b.GD
import c.b.c.Hd
import c.b.d.Il

@Gs
sealed class BaseMessage {

    constructor()

    @Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
    constructor(seen1: Int, serializationConstructorMarker: Il?)

    companion object {

        @JvmField
        val companionInstance = SerializerRegistry(null)

        @JvmStatic
        fun writeBase(bd: BaseMessage, encoder: Hd, gd: GD) {
            // The base class contributes no elements.
        }

        @JvmStatic
        var buffer: IntArray? = IntArray(5)
    }
}
