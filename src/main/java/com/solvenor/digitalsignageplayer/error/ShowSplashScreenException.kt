/*
 * Exception subclass with no message or cause; its type alone signals.
 */
package com.solvenor.digitalsignageplayer.error

class ShowSplashScreenException : Exception()
