/*
 * Makes IntOptionSerializer reachable as the serializer of IntOption's companion.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer

fun IntOption.Companion.serializer(): KSerializer<IntOption> = IntOptionSerializer
