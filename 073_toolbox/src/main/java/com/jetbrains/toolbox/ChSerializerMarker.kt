package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * Private constructor, exposed only via a DefaultConstructorMarker-taking overload.
 */
class ChSerializerMarker private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
