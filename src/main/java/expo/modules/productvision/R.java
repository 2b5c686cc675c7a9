package expo.modules.productvision;

public final class R {
    private R() {}
}
