/*
 * Holds a project id and a hidden flag as read-only properties, extending BaseSetting.
 */
package com.jetbrains.toolbox

import c.b.Ia
import c.b.Ib

@Ib
@Ia("projects:markHidden")
class ShortcutRequest(val projectId: String, val hidden: Boolean) : BaseSetting()
