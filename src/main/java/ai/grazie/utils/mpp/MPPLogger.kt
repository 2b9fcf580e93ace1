/*
 * Wraps a tinylog tagged logger so that each message lambda runs only after its level check
 * passes, sparing string work for disabled levels.
 */
package ai.grazie.utils.mpp

import org.tinylog.TaggedLogger

/**
 * A named logger; the message lambdas run only when their level is enabled.
 */
class MPPLogger internal constructor(private val logger: TaggedLogger) {
  fun trace(message: () -> String) {
    if (logger.isTraceEnabled) logger.trace(message() as Any)
  }

  fun debug(message: () -> String) {
    if (logger.isDebugEnabled) logger.debug(message() as Any)
  }

  fun info(message: () -> String) {
    if (logger.isInfoEnabled) logger.info(message() as Any)
  }

  /**
   * The optional throwable goes to tinylog together with the message.
   */
  fun warning(e: Throwable? = null, message: () -> String) {
    if (logger.isWarnEnabled) logger.warn(e, message())
  }

  fun error(e: Throwable? = null, message: () -> String) {
    if (logger.isErrorEnabled) logger.error(e, message())
  }
}
