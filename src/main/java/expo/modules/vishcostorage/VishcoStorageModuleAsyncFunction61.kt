package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction61 : () -> KType {
  /**
   * Non-nullable String type; the returned KType carries no nullability marker.
   */
  override fun invoke(): KType = typeOf<String>()
}
