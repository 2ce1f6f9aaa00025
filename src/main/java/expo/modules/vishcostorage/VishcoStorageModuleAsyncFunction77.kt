package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction77 : () -> KType {
  /**
   * Declares Double; Int would be a distinct, non-interchangeable KType here.
   */
  override fun invoke(): KType = typeOf<Double>()
}
