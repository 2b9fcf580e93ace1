/*
 * Empty class whose only public constructor takes a marker it ignores.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class PrivateCtorMarker private constructor(){
    constructor(unused: DefaultConstructorMarker?) : this()
}
