package e.c.b.g.binder

/**
 * Kind of binder created by [BinderFactory].
 */
enum class BinderType {
    /**
     * Each constant maps to exactly one binder class in the factory.
     */
    JOB_RESULT,
    VIDEO;

    companion object
}
