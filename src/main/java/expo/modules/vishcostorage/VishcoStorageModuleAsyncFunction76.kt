package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction76 : () -> KType {
  /**
   * Returns a fresh KType each call; compare with ==, not identity.
   */
  override fun invoke(): KType = typeOf<String>()
}
