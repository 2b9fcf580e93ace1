package ai.grazie.model.cloud

import kotlin.reflect.KClass
import kotlin.reflect.KType

/** A type, as a client needs it to (de)serialize a request or response. */
data class TypeInfo<T : Any>(val type: KType, val kClass: KClass<T>)

/**
 * An endpoint of a service: its method, its path (relative to the server URL) and the types of its
 * request and response bodies.
 */
interface TypedApi<Request : Any, Response : Any> {
  val httpMethod: HttpMethod
  val path: String
  val requestType: TypeInfo<Request>
  val responseType: TypeInfo<Response>
}
