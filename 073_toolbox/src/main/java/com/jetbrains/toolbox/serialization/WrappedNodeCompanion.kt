/*
 * Empty class that can only be built with an ignored marker argument; WrappedNode keeps one
 * instance of it.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class WrappedNodeCompanion private constructor(){
    constructor(unused: DefaultConstructorMarker?):this()
}
