/*
 * A final class in the JSON result package with no members.
 */
package app.result.json;

public final class VideoTestDataMapper {
}
