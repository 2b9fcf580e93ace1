/*
 * Supplies PayloadSerializer2 as the serializer for Payload through the companion that extends
 * this class.
 */
package com.jetbrains.toolbox

import c.b.H5

open class PayloadCompanion {
    fun serializer(): H5<Payload> {
        return PayloadSerializer2
    }
}
