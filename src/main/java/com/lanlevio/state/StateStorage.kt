/*
 * Lazily creates one process-wide preferences DataStore and hands the same instance to every
 * caller, using double-checked locking on a shared lock object.
 */
package com.lanlevio.state

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private const val STATE_STORE_FILE = "tim_state.preferences_pb"

/**
 * Volatile so the unlocked first read sees a store published by another thread.
 */
@Volatile
private var stateStore: DataStore<Preferences>? = null

fun getStateStorage(context: Context): DataStore<Preferences> {
    return stateStore ?: synchronized(StateStorageLock) {
        // Re-checked under the lock so racing callers never create two stores for one file.
        stateStore ?: PreferenceDataStoreFactory.create(
            scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
            produceFile = {
                context.applicationContext.filesDir.resolve(STATE_STORE_FILE)
            },
        ).also { stateStore = it }
    }
}
