/*
 * Sealed root that lets kotlinx serialization encode and decode each subtype polymorphically,
 * keyed by its SerialName.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
sealed class RequestBase
