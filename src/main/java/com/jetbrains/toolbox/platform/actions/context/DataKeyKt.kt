/*
 * Creates a SimpleDataKey whose type parameter comes from the call site.
 */
@file:JvmName("DataKeyKt")

package com.jetbrains.toolbox.platform.actions.context

fun <T> dataKey(identifier: String): DataKey<T> = SimpleDataKey(identifier)
