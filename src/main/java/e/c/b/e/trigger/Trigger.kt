/*
 * Triggers pair a trigger type with an observer and a match test; equality, hash code and id
 * depend only on the type.
 */
package e.c.b.e.trigger

import app.trigger.BaseObserver
import app.trigger.TriggerType

abstract class Trigger(val triggerDataSource: BaseObserver) {
    fun id() = triggerType().name.hashCode().toLong()
    abstract fun triggerType(): TriggerType
    abstract fun matches(): Boolean

    override fun equals(other: Any?) = other is Trigger && other.triggerType() == triggerType()
    override fun hashCode() = triggerType().hashCode()
}
