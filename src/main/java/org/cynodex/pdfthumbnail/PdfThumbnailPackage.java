/*
 * Tells React Native about the PdfThumbnail module and builds it on request: getModule makes a new
 * PdfThumbnailModule only for NativePdfThumbnailSpec.NAME and returns null for any other name.
 */
package org.cynodex.pdfthumbnail;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** React Native creates the PdfThumbnail TurboModule through this package. */
public class PdfThumbnailPackage extends BaseReactPackage {
    @Nullable
    @Override
    public NativeModule getModule(@Nonnull String name, @Nonnull ReactApplicationContext reactContext) {
        return NativePdfThumbnailSpec.NAME.equals(name) ? new PdfThumbnailModule(reactContext) : null;
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // The info lists one module under that name; its last flag marks it as a TurboModule, and
        // the others mark it as not overriding, not eagerly created and not a C++ module.
        return () -> Collections.singletonMap(NativePdfThumbnailSpec.NAME, new ReactModuleInfo(
                NativePdfThumbnailSpec.NAME, PdfThumbnailModule.class.getName(), false, false, false, true));
    }
}
