/*
 * Adapts SLF4J to the fleet logging interface. Every logger request, whether by class, instance or
 * name, ends in an SLF4J logger wrapped in JVMLogger and KLogger. loggingContext maps onto SLF4J's
 * per-thread MDC.
 */
package com.jetbrains.toolbox.rhizome

import fleet.util.logging.JVMLogger
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggerFactory
import kotlin.reflect.KClass
import org.slf4j.LoggerFactory
import org.slf4j.MDC

class Slf4jKLoggerFactory : KLoggerFactory {
    override fun logger(owner: KClass<*>): KLogger = defaultLogger(owner)

    /**
     * Uses the runtime class of owner, so a subclass instance gets a logger named after the
     * subclass.
     */
    override fun logger(owner: Any): KLogger = defaultLogger(owner::class)

    override fun logger(name: String): KLogger = defaultLogger(name)

    /**
     * The getter returns a copy, so changing the returned map leaves the MDC unchanged.
     */
    override var loggingContext: Map<String, String>?
        get() = MDC.getCopyOfContextMap()
        set(value) {
            // A null map empties the MDC instead of being passed to setContextMap.
            if (value == null) {
                MDC.clear()
            }
            else {
                MDC.setContextMap(value)
            }
        }

    private fun defaultLogger(name: String) : KLogger {
        val slf4jLogger = LoggerFactory.getLogger(name)
        return KLogger(JVMLogger(slf4jLogger))
    }

    private fun defaultLogger(clazz: KClass<*>): KLogger {
        // Converts to the Java class so SLF4J names the logger after the class.
        return defaultLogger(clazz.java)
    }

    private fun defaultLogger(clazz: Class<*>): KLogger {
        val slf4jLogger = LoggerFactory.getLogger(clazz)
        return KLogger(JVMLogger(slf4jLogger))
    }
}
