/*
 * A typed key for telemetry values, written to a DataSink by invoking it.
 */
package com.jetbrains.toolbox.platform.telemetry

sealed interface DataKey<T>
