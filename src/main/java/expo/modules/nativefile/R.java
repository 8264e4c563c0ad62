package expo.modules.nativefile;

public final class R {
  private R() {}
}
