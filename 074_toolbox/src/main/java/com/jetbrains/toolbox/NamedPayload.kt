/*
 * Carries a single url string as a BaseSetting subtype tagged "openLink".
 */
package com.jetbrains.toolbox

import c.b.Ia
import c.b.Ib

@Ib
@Ia("openLink")
class NamedPayload(val url: String) : BaseSetting()
