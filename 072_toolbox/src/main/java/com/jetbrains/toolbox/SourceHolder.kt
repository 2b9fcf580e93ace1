/*
 * Wraps one fR value in a read-only property.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class SourceHolder(val source: fR)
