package app.measurement.model;

public final class TaskItemInfos {

  public static final TaskItemInfos INSTANCE = new TaskItemInfos();

  /**
   * Must stay above YOUTUBE_HD, which copies it during static initialization, keeping its
   * probability, resource and routine.
   */
  public static final VideoConfigItem YOUTUBE_SD =
      new VideoConfigItem(25, "SD", "99QCFOcv9uQ", "ExoPlayer-youtube");

  // Same as YOUTUBE_SD with only the quality label replaced
  public static final VideoConfigItem YOUTUBE_HD =
      YOUTUBE_SD.copy(YOUTUBE_SD.getProbability(), "HD", YOUTUBE_SD.getResource(),
          YOUTUBE_SD.getRoutine());

  /**
   * HOSTED_HD copies this, keeping its probability and routine.
   */
  public static final VideoConfigItem HOSTED_SD = new VideoConfigItem(25, "SD",
      "https://video.example/video/360_clipped.mp4", "ExoPlayer-hosted");

  // Same as HOSTED_SD with the quality label and the URL replaced
  public static final VideoConfigItem HOSTED_HD = HOSTED_SD.copy(HOSTED_SD.getProbability(),
      "HD", "https://video.example/video/720_clipped.mp4", HOSTED_SD.getRoutine());

}
