/*
 * A SealedMessage subtype that carries two JsonObject values, metadata and payload.
 */
package com.jetbrains.toolbox

import c.b.Ib
import c.b.e.JsonObject

@Ib
data class JsonPayload(
        val metadata: JsonObject,
        val payload: JsonObject
) : SealedMessage()
