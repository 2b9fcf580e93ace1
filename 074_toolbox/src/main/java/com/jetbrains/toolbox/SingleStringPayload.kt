/*
 * Wraps one account id string in a BaseSetting subtype tagged "jbAccountSwitch".
 */
package com.jetbrains.toolbox

import c.b.Ia
import c.b.Ib

@Ib
@Ia("jbAccountSwitch")
class SingleStringPayload(val accountId: String) : BaseSetting()
