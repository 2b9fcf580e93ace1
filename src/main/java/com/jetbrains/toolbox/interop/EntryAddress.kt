/*
 * Sealed marker for address kinds, with IdAddress as one case.
 */
package com.jetbrains.toolbox.interop

internal sealed interface EntryAddress
