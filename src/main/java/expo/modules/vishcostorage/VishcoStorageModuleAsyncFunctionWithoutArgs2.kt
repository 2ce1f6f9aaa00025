package expo.modules.vishcostorage

/* Body of an argument-less AsyncFunction: creates a new SPAKE2 code. */
class VishcoStorageModuleAsyncFunctionWithoutArgs2 : (Array<Any?>) -> Any? {
  /**
   * The argument array is never read, so its length and contents are ignored.
   */
  override fun invoke(it: Array<Any?>): Any? = Spake2.newCode()
}
