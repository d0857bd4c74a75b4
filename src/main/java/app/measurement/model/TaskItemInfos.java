package app.measurement.model;

public final class TaskItemInfos {

  public static final TaskItemInfos INSTANCE = new TaskItemInfos();

  /**
   * Must stay above YOUTUBE_HD, which copies it during static initialization; the mask 13 passed
   * there is 1+4+8, keeping fields one, three and four.
   */
  public static final VideoConfigItem YOUTUBE_SD =
      new VideoConfigItem(25, "SD", "99QCFOcv9uQ", "ExoPlayer-youtube");

  // Same as YOUTUBE_SD with only the quality label replaced
  public static final VideoConfigItem YOUTUBE_HD =
      VideoConfigItem.copy$default(TaskItemInfos.YOUTUBE_SD, 0, "HD", null, null, 13);

  /**
   * HOSTED_HD copies this with mask 9 = 1+8, keeping fields one and four.
   */
  public static final VideoConfigItem HOSTED_SD = new VideoConfigItem(25, "SD",
      "https://video.example/video/360_clipped.mp4", "ExoPlayer-hosted");

  // Same as HOSTED_SD with the quality label and the URL replaced
  public static final VideoConfigItem HOSTED_HD = VideoConfigItem.copy$default(TaskItemInfos.HOSTED_SD, 0,
      "HD", "https://video.example/video/720_clipped.mp4", null, 9);

}
