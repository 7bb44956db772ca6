/*
 * Fixed-size, lock-guarded log store that holds the newest messages first; each put past capacity
 * evicts the oldest, and read returns a copied snapshot.
 */
package com.solvenor.digitalsignageplayer.log

import java.util.LinkedList

class ConcurrentCircularBuffer(private val maxItemCount: Int) {
    
    private val buffer = LinkedList<LogMessage>()
    private val lock = Any()
    
    fun put(item: LogMessage) {
        synchronized(lock) {
            buffer.addFirst(item)
            if (buffer.size > maxItemCount) {
                buffer.removeLast()
            }
        }
    }
    
    fun read(): List<LogMessage> {
        synchronized(lock) {
            // The copy is taken under the lock, so callers can iterate it while other threads put.
            return buffer.toList()
        }
    }
}
