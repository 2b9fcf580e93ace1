/*
 * A FetchResult holding a name plus an optional user and password, with secure defaulting to
 * false.
 */
package com.jetbrains.toolbox

public data class Credentials2 public constructor(
  public final val name: String,
  private val secure: Boolean = false,
  private val user: String? = null,
  private val password: String? = null,
) : FetchResult()
