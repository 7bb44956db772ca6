/*
 * An immutable snapshot of the welcome screen's state. WelcomeActivity checks isAuthorized first,
 * then shouldGoToSetup.
 */
package com.solvenor.digitalsignageplayer.ui

data class WelcomeUiState(
    val message: String = "Display is registered and awaiting authorization from an Administrator in the CMS.\n\nPlease wait...",
    val isChecking: Boolean = false,
    val isAuthorized: Boolean = false,
    val shouldGoToSetup: Boolean = false,
    val errorMessage: String? = null,
    val lastCheckTime: Long = 0L
)
