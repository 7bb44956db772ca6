/*
 * Exception carrying only a message; the data loop logs it for the widget and moves on.
 */
package com.solvenor.digitalsignageplayer.xmds

class SoapFaultException(message: String) : Exception(message) {

}
