/*
 * Holds the lock object that serializes first creation of the state store.
 */
package com.lanlevio.state

internal object StateStorageLock
