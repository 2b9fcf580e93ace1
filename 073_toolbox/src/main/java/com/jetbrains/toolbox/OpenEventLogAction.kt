/*
 * Member-less singleton RequestBase subtype annotated with the string openEventLog.
 */
package com.jetbrains.toolbox

import c.b.FA
import c.b.Fz

@FA
@Fz("openEventLog")
object OpenEventLogAction : RequestBase() {
}
