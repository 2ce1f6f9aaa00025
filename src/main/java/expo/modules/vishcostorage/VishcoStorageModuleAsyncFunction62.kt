package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction62 : () -> KType {
  /**
   * Changing this type changes what this argument is declared to accept.
   */
  override fun invoke(): KType = typeOf<String>()
}
