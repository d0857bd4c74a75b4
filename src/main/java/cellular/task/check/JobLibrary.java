/*
 * Pairs each constant with a fully qualified class name string, which the constructor stores
 * unchanged and getClassName returns.
 */
package cellular.task.check;

public enum JobLibrary {
  EXOPLAYER("com.google.android.exoplayer2.SimpleExoPlayer"),
  REFLECTION("com.raltatia.reflection.ReflectionConfig");

  public final String className;

  private JobLibrary(String className) {
    this.className = className;
  }

  public final String getClassName() {
    return this.className;
  }
}
