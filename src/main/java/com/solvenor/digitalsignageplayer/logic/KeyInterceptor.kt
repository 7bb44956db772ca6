/*
 * Holds a process-wide flag that gates key events: while it is off, handleKeyEvent returns false
 * without consulting KeyStore, and while it is on, KeyStore's result is returned.
 */
package com.solvenor.digitalsignageplayer.logic

import android.view.KeyEvent

object KeyInterceptor {
    private var isIntercepting = false
    
    fun startIntercepting() {
        isIntercepting = true
        android.util.Log.d("KeyInterceptor", "Key interception started")
    }
    
    fun stopIntercepting() {
        isIntercepting = false
        android.util.Log.d("KeyInterceptor", "Key interception stopped")
    }
    
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (!isIntercepting) return false
        
        return KeyStore.getInstance().handleKeyEvent(event)
    }
}
