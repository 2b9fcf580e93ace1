/*
 * Pairs a title and a path with the ItemDescriptor they refer to.
 */
package com.jetbrains.toolbox

data class ItemEntry(
    val title: String,
    val path: String,
    val descriptor: ItemDescriptor)
