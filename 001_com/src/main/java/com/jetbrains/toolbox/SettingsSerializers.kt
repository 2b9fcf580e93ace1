/*
 * Gives one access point to the Json instance from AppSettings2 and to SettingsSerializer2.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.e.Json

public object SettingsSerializers {
   public val json: Json
      get() {
         return AppSettings2.sharedJson()
      }

   public fun serializer(): Gj<AppSettings2> {
      return SettingsSerializer2
   }
}
