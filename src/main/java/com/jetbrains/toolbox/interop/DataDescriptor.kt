/*
 * Entry case pairing a VirtualAddress with a Long size.
 */
package com.jetbrains.toolbox.interop

internal data class DataDescriptor(val address: VirtualAddress, val size: Long) : Entry
