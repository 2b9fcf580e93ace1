/*
 * Allows construction only through a public constructor that takes a DefaultConstructorMarker and
 * ignores it.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

class PrivateCtorUtility private constructor() {
  constructor(marker: DefaultConstructorMarker?) : this()
}
