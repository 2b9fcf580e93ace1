/*
 * Declares one shared, field-free BaseSetting instance annotated with the "projects:refresh"
 * value.
 */
package com.jetbrains.toolbox

import c.b.Ia
import c.b.Ib

@Ib
@Ia("projects:refresh")
object RefreshProjectsRequest : BaseSetting() {
}
