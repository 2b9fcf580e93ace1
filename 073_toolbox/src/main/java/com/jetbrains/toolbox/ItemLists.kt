/*
 * Exposes three mutable BuildInfo lists: all items, installed items and detected items.
 */
package com.jetbrains.toolbox

interface ItemLists {
    fun getItems(): MutableList<BuildInfo>

    fun getInstalledItems(): MutableList<BuildInfo>

    fun getDetectedItems(): MutableList<BuildInfo>
}
