package expo.modules.ownerspeech;

public final class R {
  private R() {}
}
