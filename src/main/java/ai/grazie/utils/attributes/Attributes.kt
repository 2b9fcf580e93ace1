package ai.grazie.utils.attributes

import kotlinx.serialization.json.Json as JsonFormat
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Named values, as the model parameters of a chat request are given; each put gives new attributes. */
class Attributes(private val values: Map<String, Value> = emptyMap()) {
    fun put(key: Key, value: Value): Attributes = Attributes(values + (key.name to value))

    /** The attributes as the JSON object a request carries them in. */
    fun toJson(): JsonObject = JsonObject(values.mapValues { (_, value) ->
        when (value) {
            is Value.Double -> JsonPrimitive(value.value)
            is Value.Json -> JsonFormat.parseToJsonElement(value.value)
        }
    })

    /** The name an attribute is kept under. */
    class Key(val name: String)

    sealed interface Value {
        data class Double(val value: kotlin.Double) : Value
        data class Json(val value: String) : Value
    }
}
