/*
 * Writes to a logger, at info level, each response header whose name starts with the annotation
 * prefix in any letter case, with the prefix cut off and its values joined.
 */
package ai.grazie.client.common.logging

import ai.grazie.model.cloud.HeaderCollection
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger

/**
 * Logs the notes a service attaches to its answers (headers starting with "X-Annotation-").
 */
class AnnotationLogger(private val logger: MPPLogger) {
  fun log(headers: HeaderCollection) {
    for ((name, values) in headers.asMap()) {
      if (name.startsWith(ANNOTATION_PREFIX, ignoreCase = true)) {
        // The prefix has the same length whatever its case, so a header "x-annotation-model" with
        // values a and b logs "model: a, b".
        logger.info { "${name.substring(ANNOTATION_PREFIX.length)}: ${values.joinToString()}" }
      }
    }
  }

  companion object {
    private const val ANNOTATION_PREFIX = "X-Annotation-"

    val defaultLogger: MPPLogger = LoggerFactory.create("ai.grazie.annotations")

    fun gatewayLogger(logger: MPPLogger): AnnotationLogger = AnnotationLogger(logger)
  }
}
