/*
 * Wraps one AppDescriptor as a Guard subtype, so encode() serializes it.
 */
package com.jetbrains.toolbox

import c.b.Gq
import com.jetbrains.toolbox.serialization.AppDescriptor

@Gq
data class ContainerWrapper(val payload: AppDescriptor) : Guard()
