package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction9 : () -> KType {
  /**
   * Declares Int, not Double; the two KTypes are never equal.
   */
  override fun invoke(): KType = typeOf<Int>()
}
