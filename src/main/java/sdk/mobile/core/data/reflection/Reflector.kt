package sdk.mobile.core.data.reflection

/**
 * Calls no-argument methods by name, hidden ones included, for values the public API does not
 * offer on every Android version.
 */
class Reflector {

    /**
     * What the method returns, or null when the object has no such method or calling it fails.
     */
    fun call(target: Any, methodName: String): Any? = try {
        target.javaClass.getMethod(methodName).invoke(target)
    } catch (e: ReflectiveOperationException) {
        null
    } catch (e: RuntimeException) {
        null
    }
}
