/*
 * Pairs a project id with a favorite flag in read-only properties on a BaseSetting subtype.
 */
package com.jetbrains.toolbox

import c.b.Ia
import c.b.Ib

@Ib
@Ia("projects:markFavorite")
class SessionRequest(val projectId: String, val favorite: Boolean) : BaseSetting()
