package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

/**
 * A service the IDE Services server offers; the "type" field of each entry tells which.
 */
@Serializable
abstract class ServiceV2

/**
 * A service of a type this build doesn't know.
 */
@Serializable
data object UnknownServiceV2 : ServiceV2()
