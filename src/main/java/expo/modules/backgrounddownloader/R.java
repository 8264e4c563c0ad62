package expo.modules.backgrounddownloader;

public final class R {
  private R() {}
}
