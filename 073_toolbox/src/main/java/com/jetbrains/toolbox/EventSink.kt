/*
 * Declares a sink that exposes one ItemModel through its read-only state property.
 */
package com.jetbrains.toolbox

interface EventSink {
    val state: ItemModel
}
