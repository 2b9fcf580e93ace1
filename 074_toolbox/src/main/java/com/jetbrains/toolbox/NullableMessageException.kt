/*
 * Throwable whose message may be null, with message overridden so the constructor argument is
 * returned unchanged.
 */
package com.jetbrains.toolbox

class NullableMessageException(override val message: String?) : Throwable(message)
