package expo.modules.clipboarddetect;

public final class R {
  private R() {}
}
