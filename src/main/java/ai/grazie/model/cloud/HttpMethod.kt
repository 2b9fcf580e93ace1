/*
 * The HTTP verbs a service endpoint can be called with.
 */
package ai.grazie.model.cloud

enum class HttpMethod {
  Get,
  Post,
  Put,
  Patch,
  Delete,
}
