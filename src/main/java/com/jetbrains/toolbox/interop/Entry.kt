/*
 * Sealed marker that Data, DataDescriptor and Directory implement, so a when over it can be
 * exhaustive.
 */
package com.jetbrains.toolbox.interop

internal sealed interface Entry
