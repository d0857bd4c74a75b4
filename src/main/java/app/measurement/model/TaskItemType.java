/*
 * Holds seven TaskItem constants, each built from a URL, a label and an int.
 */
package app.measurement.model;

public final class TaskItemType {

  public static final TaskItemType INSTANCE = new TaskItemType();

  public static final TaskItem GOOGLE_SITE =
      new TaskItem("https://google.com", "google.com https", 0);

  public static final TaskItem FACEBOOK_SITE =
      new TaskItem("https://www.facebook.com", "facebook.com https", 1);

  public static final TaskItem GOOGLE_STORAGE_FILE =
      new TaskItem("https://storage.example/files/data600mb.zip", "google storage https", 2);

  public static final TaskItem CLOUDFRONT_FILE =
      new TaskItem("https://cdn-a.example/data600mb.zip", "cloudfront https", 3);

  public static final TaskItem AKAMAI_FILE =
      new TaskItem("https://cdn-b.example/data600mb.zip", "akamai https", 4);

  /**
   * This entry and the next reuse the labels of the two file entries just above, so labels do not
   * identify entries; both take int 0, while the first five run from 0 to 4.
   */
  public static final TaskItem CLOUDFRONT_SITE =
      new TaskItem("https://cdn-c.example", "cloudfront https", 0);

  public static final TaskItem AKAMAI_SITE =
      new TaskItem("https://cdn-d.example/448286", "akamai https", 0);

}
