/*
 * Stateless class that is constructed only through a marker-taking constructor, which ignores its
 * argument.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

class Defaults2 private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
