package expo.modules.ownerupdater;

public final class R {
    private R() {}

    public static final class drawable {
        public static int owner_update_notification = 0x7f0801a1;

        private drawable() {}
    }

    public static final class xml {
        public static int owner_update_paths = 0x7f160007;

        private xml() {}
    }
}
