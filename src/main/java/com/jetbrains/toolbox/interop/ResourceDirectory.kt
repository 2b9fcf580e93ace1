/*
 * Read-only map from EntryAddress to Entry; data-class equality compares whole maps.
 */
package com.jetbrains.toolbox.interop

internal data class ResourceDirectory(val map: Map<EntryAddress, Entry>)
