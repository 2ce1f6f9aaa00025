package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction84 : () -> KType {
  /**
   * Non-nullable String; changing it changes the declared argument type here.
   */
  override fun invoke(): KType = typeOf<String>()
}
