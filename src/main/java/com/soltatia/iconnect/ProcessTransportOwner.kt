/*
 * Guards a single held instance under one lock. acquire fails while another instance is held, and
 * only that same instance can release it.
 */
package com.soltatia.iconnect

internal class ProcessTransportOwner<T : Any> {
    private var value: T? = null
    @Synchronized fun current(): T? = value
    @Synchronized fun <R> read(action: (T?) -> R): R = action(value)
    @Synchronized fun acquire(candidate: T) = check(value == null || value === candidate) {
        "Previous native owner has not confirmed cleanup" }.also { value = candidate }
    @Synchronized fun release(candidate: T) { if (value === candidate) value = null }
}
