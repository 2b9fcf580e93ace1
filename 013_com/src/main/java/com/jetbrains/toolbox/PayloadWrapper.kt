/*
 * Wraps one data value in a read-only property for passing around.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class PayloadWrapper(
    val data: Zga
)
