/*
 * Declares a contract for a list of argument pairs paired with a timestamp.
 */
package com.jetbrains.toolbox.serialization

interface EventBatch {
    val events: List<ArgumentPair>
    val timestamp: Long
}
