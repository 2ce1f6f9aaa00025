package expo.modules.vishcostorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/* Supplies the argument type of an AsyncFunction in the module definition. */
object VishcoStorageModuleAsyncFunction70 : () -> KType {
  /**
   * typeOf<String>() differs from typeOf<String?>(); nullability is part of it.
   */
  override fun invoke(): KType = typeOf<String>()
}
