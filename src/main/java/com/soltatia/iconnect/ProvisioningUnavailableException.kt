/*
 * Exception carrying a message and, optionally, the underlying cause.
 */
package com.soltatia.iconnect

class ProvisioningUnavailableException(message: String, cause: Throwable? = null) : Exception(message, cause)
