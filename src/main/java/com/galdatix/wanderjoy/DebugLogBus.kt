/*
 * Keeps the newest 200 log entries in memory and passes each new entry to every registered
 * listener. A listener that registers later is first replayed the buffered backlog, oldest first.
 */
package com.galdatix.wanderjoy

object DebugLogBus {
    private const val MAX_BUFFER = 200

    private val buffer = ArrayDeque<LogEntry>()
    private val listeners = mutableSetOf<(String, String) -> Unit>()

    @Synchronized
    fun post(level: String, message: String) {
        buffer.addLast(LogEntry(level, message))
        while (buffer.size > MAX_BUFFER) {
            buffer.removeFirst()
        }
        // Copying the set means a listener that calls register or unregister from inside its
        // callback cannot change the set while it is being iterated.
        val snapshotListeners: List<(String, String) -> Unit> = listeners.toList()
        snapshotListeners.forEach { it(level, message) }
    }

    fun register(listener: (String, String) -> Unit) {
        val backlog = synchronized(this) {
            listeners.add(listener)
            buffer.toList()
        }
        // The backlog is replayed outside the lock.
        backlog.forEach { entry ->
            listener(entry.level, entry.message)
        }
    }

    fun unregister(listener: (String, String) -> Unit) {
        synchronized(this) {
            listeners.remove(listener)
        }
    }

    private data class LogEntry(val level: String, val message: String)
}
