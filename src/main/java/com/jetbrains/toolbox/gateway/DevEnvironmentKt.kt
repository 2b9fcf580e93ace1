/*
 * Copies four current flow values of an environment into a DevEnvironmentSnapshot.
 */
@file:JvmName("DevEnvironmentKt")

package com.jetbrains.toolbox.gateway

fun DevEnvironment.snapshot(): DevEnvironmentSnapshot =
    DevEnvironmentSnapshot(state.value, agentState.value, descriptionState.value, name.value)
