package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction74 : () -> KType {
  /**
   * Non-nullable String; nullable input would need typeOf<String?>() here instead.
   */
  override fun invoke(): KType = typeOf<String>()
}
