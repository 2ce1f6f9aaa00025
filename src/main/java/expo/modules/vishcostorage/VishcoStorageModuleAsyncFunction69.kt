package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction69 : () -> KType {
  /**
   * Reified typeOf keeps the String element argument inside the List KType.
   */
  override fun invoke(): KType = typeOf<List<String>>()
}
