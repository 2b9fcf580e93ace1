/*
 * Properties consumer that leaves the given JSON object unchanged.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

private object NoOpConsumer : (ObjectNode) -> Unit {

    // Intentionally a no-op.
    override fun invoke(properties: ObjectNode) {
    }
}
