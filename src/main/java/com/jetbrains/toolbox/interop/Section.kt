/*
 * Pairs a section's name with its virtual address and a Long pointer value.
 */
package com.jetbrains.toolbox.interop

internal data class Section(val name: String, val virtualAddress: VirtualAddress, val ptr: Long)
