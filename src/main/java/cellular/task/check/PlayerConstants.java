/*
 * Final class in the check package with no members declared.
 */
package cellular.task.check;

public final class PlayerConstants {
}
