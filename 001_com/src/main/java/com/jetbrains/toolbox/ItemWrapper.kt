/*
 * Wraps one ServerEndpoint as a Guard subtype, so encode() serializes it.
 */
package com.jetbrains.toolbox

import c.b.Gq

@Gq
data class ItemWrapper(
    val payload: ServerEndpoint
): Guard()
