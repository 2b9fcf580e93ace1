package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * A wrapper class to hold a single resource.
 */
class ResourceHolder(val resource: fR)
