package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Equality and hashing come from the generated functions, which compare path.
 */
@Serializable
@GenerateDataFunctions
public class ChannelItemOrdering(public val path: String)
