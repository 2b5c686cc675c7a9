package expo.modules.ownerprinter;

public final class R {
  private R() {}
}
