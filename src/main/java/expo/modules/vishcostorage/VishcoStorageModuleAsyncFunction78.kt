package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction78 : () -> KType {
  /**
   * Non-nullable String KType; nullability is encoded in the returned type.
   */
  override fun invoke(): KType = typeOf<String>()
}
