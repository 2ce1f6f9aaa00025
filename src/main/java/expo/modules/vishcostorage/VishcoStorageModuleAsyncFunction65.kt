package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction65 : () -> KType {
  /**
   * typeOf is reified, so the exact String KType is fixed here.
   */
  override fun invoke(): KType = typeOf<String>()
}
