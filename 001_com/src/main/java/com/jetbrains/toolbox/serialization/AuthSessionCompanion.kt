/*
 * Hands callers the AuthSessionSerializer object, cast to Gj<AuthSession>, through serializer().
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import kotlin.jvm.internal.DefaultConstructorMarker

class AuthSessionCompanion private constructor() {
	constructor(marker: DefaultConstructorMarker?) : this()

	public fun serializer(): Gj<AuthSession> {
		return AuthSessionSerializer as Gj<AuthSession>
	}
}
