package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction68 : () -> KType {
  /**
   * Non-nullable String; typeOf<String?>() would mark the argument type nullable.
   */
  override fun invoke(): KType = typeOf<String>()
}
