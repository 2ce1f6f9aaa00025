package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction73 : () -> KType {
  /**
   * Reified typeOf, so the String KType is resolved at compile time.
   */
  override fun invoke(): KType = typeOf<String>()
}
