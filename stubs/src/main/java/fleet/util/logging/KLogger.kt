// Stand-in for the maker's fleet.util.logging: a logger over a platform backend, and its factory.
package fleet.util.logging

import kotlin.reflect.KClass

/** A logging backend. */
interface BaseLogger {
  val isTraceEnabled: Boolean
  val isDebugEnabled: Boolean
  fun trace(message: Any?, t: Throwable? = null)
  fun debug(message: Any?, t: Throwable? = null)
  fun info(message: Any?, t: Throwable? = null)
  fun warn(message: Any?, t: Throwable? = null)
  fun error(message: Any?, t: Throwable? = null)
}

class KLogger(val backend: BaseLogger) {
  fun trace(message: () -> Any?) { if (backend.isTraceEnabled) backend.trace(message()) }
  fun debug(message: () -> Any?) { if (backend.isDebugEnabled) backend.debug(message()) }
  fun info(message: Any?) = backend.info(message)
  fun warn(message: Any?, t: Throwable? = null) = backend.warn(message, t)
  fun error(t: Throwable?, message: Any? = null) = backend.error(message, t)
}

interface KLoggerFactory {
  fun logger(owner: KClass<*>): KLogger
  fun logger(owner: Any): KLogger
  fun logger(name: String): KLogger
  var loggingContext: Map<String, String>?
}

/** The backend over an SLF4J logger. */
class JVMLogger(private val logger: org.slf4j.Logger) : BaseLogger {
  override val isTraceEnabled: Boolean get() = logger.isTraceEnabled
  override val isDebugEnabled: Boolean get() = logger.isDebugEnabled
  override fun trace(message: Any?, t: Throwable?) = logger.trace(message.toString(), t)
  override fun debug(message: Any?, t: Throwable?) = logger.debug(message.toString(), t)
  override fun info(message: Any?, t: Throwable?) = logger.info(message.toString(), t)
  override fun warn(message: Any?, t: Throwable?) = logger.warn(message.toString(), t)
  override fun error(message: Any?, t: Throwable?) = logger.error(message.toString(), t)
}
