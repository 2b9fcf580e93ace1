/*
 * Holds a single fR handle, fixed at construction and read-only.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class HandleHolder(val handle: fR)
