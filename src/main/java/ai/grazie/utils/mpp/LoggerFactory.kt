package ai.grazie.utils.mpp

import kotlin.reflect.KClass
import org.tinylog.Logger

/**
 * Makes the loggers of the client library (tinylog loggers tagged with the given name).
 */
object LoggerFactory {
  fun create(name: String): MPPLogger = MPPLogger(Logger.tag(name))
}

/** A logger named after [kClass]. */
fun LoggerFactory.create(kClass: KClass<*>): MPPLogger = create(kClass.qualifiedName ?: kClass.java.name)
