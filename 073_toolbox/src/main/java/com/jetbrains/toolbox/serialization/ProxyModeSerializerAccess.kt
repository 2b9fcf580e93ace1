/*
 * Exposes ProxyModeSerializer through ProxyMode's companion object.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer

public fun ProxyMode.Companion.serializer(): KSerializer<ProxyMode> = ProxyModeSerializer
