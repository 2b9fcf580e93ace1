/*
 * Hands out the ShellScriptSettingsSerializer object through serializer(); neither constructor
 * sets any state.
 */
package com.jetbrains.toolbox.model

import c.b.H5

import kotlin.jvm.internal.DefaultConstructorMarker

class ShellScriptSettingsCompanion private constructor() {
   constructor(marker: DefaultConstructorMarker?) : this()

   fun serializer(): H5<ShellScriptSettings> {
      return ShellScriptSettingsSerializer;
   }
}
