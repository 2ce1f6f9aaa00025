package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction81 : () -> KType {
  /**
   * Reified typeOf fixes the String KType at compile time for this argument.
   */
  override fun invoke(): KType = typeOf<String>()
}
