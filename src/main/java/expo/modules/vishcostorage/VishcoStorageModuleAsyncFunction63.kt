package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction63 : () -> KType {
  /**
   * Non-nullable String; a nullable argument would need typeOf<String?>() instead.
   */
  override fun invoke(): KType = typeOf<String>()
}
