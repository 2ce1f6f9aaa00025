package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction7 : () -> KType {
  /**
   * Non-nullable String; the declared argument type must match this KType.
   */
  override fun invoke(): KType = typeOf<String>()
}
