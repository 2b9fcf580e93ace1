/*
 * EntryAddress case that names an entry by a Long value.
 */
package com.jetbrains.toolbox.interop

internal data class IdAddress(val value: Long) : EntryAddress
