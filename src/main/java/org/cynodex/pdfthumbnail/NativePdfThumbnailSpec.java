/*
 * Declares the JavaScript-facing contract of a React Native module registered as "PdfThumbnail"; a
 * subclass implements both abstract methods, which hand results back through the Promise instead
 * of returning them.
 */
package org.cynodex.pdfthumbnail;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativePdfThumbnailSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * getName returns this string, so JavaScript must look the module up by exactly this name.
     */
    public static final String NAME = "PdfThumbnail";

    public NativePdfThumbnailSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return NAME;
    }

    /**
     * Numeric arguments are double because JavaScript numbers cross the bridge as doubles.
     */
    @ReactMethod
    public abstract void generate(String filePath, double page, double width, double height, double quality, Promise promise);

    @ReactMethod
    public abstract void generateAllPages(String filePath, double width, double height, double quality, Promise promise);
}
