package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.util.LoadableState

/** The loaded value, or null while it is still loading. */
fun <T> LoadableState<T>.takeIfValue(): LoadableState.Value<T>? = this as? LoadableState.Value<T>
