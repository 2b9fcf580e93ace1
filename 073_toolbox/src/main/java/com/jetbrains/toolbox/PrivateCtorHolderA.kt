/*
 * Exposes its private no-argument constructor only through a public constructor whose marker
 * argument is ignored.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

class PrivateCtorHolderA private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
