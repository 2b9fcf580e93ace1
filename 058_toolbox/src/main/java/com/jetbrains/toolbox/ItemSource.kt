/*
 * Exposes a list of NamedValue items together with a Long timestamp.
 */
package com.jetbrains.toolbox

interface ItemSource {
    fun getItems(): List<NamedValue>
    val timestamp: Long
}
