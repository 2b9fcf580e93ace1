package com.jetbrains.toolbox.interop

/**
 * EntryAddress of a named resource entry; PortableExecutable keeps the name's offset as its value.
 */
internal data class NameAddress(val value: String) : EntryAddress
