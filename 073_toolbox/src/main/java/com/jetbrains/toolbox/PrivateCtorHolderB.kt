/*
 * Its private constructor is reachable only through a public constructor that ignores its marker
 * argument.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

class PrivateCtorHolderB private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
