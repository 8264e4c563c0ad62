package expo.modules.compatdeviceid;

public final class R {
  private R() {}
}
