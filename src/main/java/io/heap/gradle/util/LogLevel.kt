package io.heap.gradle.util

/**
 * Defines LogLevel as an Ordinal so the logging functions for error/info/dev can map to specific
 * levels in priority
 */
enum class LogLevel {
    /**
     * Order matters: HeapLogger compares levels by position, NONE lowest, DEV highest.
     */
    NONE,
    ERROR,
    INFO,
    DEV
}
