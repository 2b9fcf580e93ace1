/*
 * Entry case carrying one Long offset, told apart from Data by type.
 */
package com.jetbrains.toolbox.interop

internal data class Directory(val offset: Long) : Entry
