package expo.modules.photoslibrary;

public final class R {
  private R() {}
}
