package com.jetbrains.toolbox

public data class TokenInfo public constructor(
  private val enabled: Boolean?,
  public final val token: String?,
  private val host: String?,
  private val path: String?,
  private val region: String?,
  private val expiry: Long,
) : FetchResult()
