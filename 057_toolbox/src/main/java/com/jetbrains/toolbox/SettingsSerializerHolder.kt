/*
 * Exposes SettingsSerializer2 as the KSerializer for AppSettings2 through one function.
 */
package com.jetbrains.toolbox

import c.b.KSerializer

public object SettingsSerializerHolder { 
  public fun serializer(): KSerializer<AppSettings2> = SettingsSerializer2
}
