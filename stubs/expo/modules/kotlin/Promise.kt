// Stand-in for expo-modules-core's Promise (no build of it can be had here): how an
// AsyncFunction settles its JS promise.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
