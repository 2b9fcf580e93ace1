/*
 * Exposes ServiceConfigSerializer as the serializer for ServiceConfig.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj

public fun ServiceConfig.Companion.serializer(): Gj<ServiceConfig> = ServiceConfigSerializer
