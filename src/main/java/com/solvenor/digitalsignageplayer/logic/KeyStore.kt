package com.solvenor.digitalsignageplayer.logic

import android.util.Log
import android.view.KeyEvent

class KeyStore private constructor() {

    companion object {
        @get:JvmName("lazyInstance")
        val instance: KeyStore by lazy { KeyStore() }
        fun getInstance(): KeyStore = instance
    }

    /**
     * Key code with modifiers, Definition. The modifiers are shifted above the key code, since
     * META_SHIFT_ON is the lowest bit and would otherwise merge with odd key codes.
     */
    private val definitions = mutableMapOf<Int, String>()

    var keyPressListener: ((String) -> Unit)? = null

    fun addKeyDefinition(name: String, keyCode: Int, modifiers: Int = 0) {
        val key = keyCode or (modifiers shl 16)

        definitions[key] = name
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        var res: Boolean

        val keyCode = event.keyCode
        val isDown = event.action == KeyEvent.ACTION_DOWN

        // Handle Modifier Keys (shift and ctrl)
        res = handleModifierKey(keyCode, isDown)

        // Modifier keys are consumed; other keys are only matched on key down
        if (res || !isDown) return res

        // Otherwise, match key
        res = handleDefinedKey(keyCode)

        return res
    }

    var screenSaverEnabled = false

    private fun handleDefinedKey(key: Int): Boolean {
        var res: Boolean
        var keyWithModifiers = key

        // Add Modifier Keys to the key code
        if (isShiftPressed) {
            keyWithModifiers = keyWithModifiers or (KeyEvent.META_SHIFT_ON shl 16)
        }

        if (isCtrlPressed) {
            keyWithModifiers = keyWithModifiers or (KeyEvent.META_CTRL_ON shl 16)
        }

        val definition = definitions[keyWithModifiers]
        if (definition != null) {
            onKeyPress(definition)
            res = true
        } else if (screenSaverEnabled) {
            onKeyPress("ScreenSaver")
            res = true
        } else res = false

        Log.d(
            "KeyStore",
            "handleDefinedKey: key=$key, handled=$res"
        )

        return res
    }

    /** IsPressed */
    private var isShiftPressed = false
    /** IsPressed */
    private var isCtrlPressed = false

    /**
     * Stores Modifier keys (particularly, Shift and Ctrl)
     * @param key Modifier key code
     * @param isPressed Pressed state
     * @return Whether key was a Modifier key (was handled)
     */
    private fun handleModifierKey(key: Int, isPressed: Boolean): Boolean {
        val res = when (key) {
            KeyEvent.KEYCODE_SHIFT_LEFT,
            KeyEvent.KEYCODE_SHIFT_RIGHT -> {
                isShiftPressed = isPressed
                true
            }

            KeyEvent.KEYCODE_CTRL_LEFT,
            KeyEvent.KEYCODE_CTRL_RIGHT -> {
                isCtrlPressed = isPressed
                true
            }

            else -> false
        }

        Log.d(
            "KeyStore",
            "handleModifierKey: key=$key, isDown=$isPressed, handled=$res"
        )

        return res
    }

    /**
     * Invokes key press listener
     * @param bindingType Raw binding type
     */
    private fun onKeyPress(bindingType: String) {
        keyPressListener?.invoke(bindingType)
    }
}
