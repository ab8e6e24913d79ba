/*
 * Singleton that prints prefixed messages to standard output when the global logLevel allows.
 */
package io.heap.gradle.util

/**
 * Logging class for the gradle plugin
 */
object HeapLogger {
    var logLevel = LogLevel.INFO

    fun logError(msg: String) {
        // Enum ordinal check: at the default INFO, errors and info messages print but dev ones do
        // not, and NONE silences all three.
        if (logLevel >= LogLevel.ERROR) {
            println("Heap Gradle Plugin (ERROR): $msg")
        }
    }

    fun logInfo(msg: String) {
        if (logLevel >= LogLevel.INFO) {
            println("Heap Gradle Plugin (INFO): $msg")
        }
    }

    fun logDev(msg: String) {
        if (logLevel >= LogLevel.DEV) {
            println("Heap Gradle Plugin (DEV): $msg")
        }
    }
}
