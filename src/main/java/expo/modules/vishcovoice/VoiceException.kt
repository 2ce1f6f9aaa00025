/*
 * Wraps the module's user-facing error messages as coded exceptions for JavaScript.
 */
package expo.modules.vishcovoice

import expo.modules.kotlin.exception.CodedException

class VoiceException(message: String) : CodedException(message)
