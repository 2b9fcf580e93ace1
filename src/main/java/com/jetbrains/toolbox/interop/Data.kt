/*
 * Entry case that carries a single Long offset.
 */
package com.jetbrains.toolbox.interop

internal data class Data(val offset: Long) : Entry
