package com.jetbrains.toolbox.interop

/**
 * Equality and hashing compare name, virtualAddress and ptr together.
 */
private data class Section(val name: String, val virtualAddress: VirtualAddress, val ptr: Long)
