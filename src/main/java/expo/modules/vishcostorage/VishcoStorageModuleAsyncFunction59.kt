package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction59 : () -> KType {
  /**
   * typeOf yields non-nullable String; typeOf<String?>() would be a different KType.
   */
  override fun invoke(): KType = typeOf<String>()
}
