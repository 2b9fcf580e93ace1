/*
 * The factories wrap OpenTelemetry long, string and boolean attribute keys as DataKeys. The invoke
 * operators let code that runs with a DataSink context write key(value). The Int overload widens
 * its argument, so LongKey("n")(3) records 3L.
 */
@file:JvmName("DataKeyKt")

package com.jetbrains.toolbox.platform.telemetry

import io.opentelemetry.api.common.AttributeKey

fun LongKey(key: String): DataKey<Long> = OtelAttributeKey(AttributeKey.longKey(key))

fun StringKey(key: String): DataKey<String> = OtelAttributeKey(AttributeKey.stringKey(key))

fun BooleanKey(key: String): DataKey<Boolean> = OtelAttributeKey(AttributeKey.booleanKey(key))

context(ds: DataSink)
operator fun <T> DataKey<T>.invoke(value: T) {
    when (val key = this) {
        is OtelAttributeKey -> ds.attribute(key.otelKey, value)
    }
}

context(_: DataSink)
operator fun DataKey<Long>.invoke(value: Int) = invoke(value.toLong())
