/*
 * Holds a project id and a file name, both read-only strings, on a BaseSetting subtype.
 */
package com.jetbrains.toolbox

import c.b.Ia
import c.b.Ib

@Ib
@Ia("openUserVmOptionsFile")
class StringPairPayload(val projectId: String, val fileName: String) : BaseSetting()
