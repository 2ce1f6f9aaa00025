package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction8 : () -> KType {
  /**
   * typeOf<String>() excludes null; use typeOf<String?>() to permit null.
   */
  override fun invoke(): KType = typeOf<String>()
}
