package io.heap.gradle.util

import org.gradle.api.GradleException

/**
 * Fails the build with a message for the user.
 */
class HeapGradleException(message: String) : GradleException(message)
