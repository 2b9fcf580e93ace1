/*
 * Singleton BaseSetting with no fields of its own, tagged with "openEventLog".
 */
package com.jetbrains.toolbox

import c.b.Ia
import c.b.Ib

@Ib
@Ia("openEventLog")
object OpenEventLogAction : BaseSetting()
