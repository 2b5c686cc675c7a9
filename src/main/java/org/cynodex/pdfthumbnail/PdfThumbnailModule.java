package org.cynodex.pdfthumbnail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfThumbnailModule extends NativePdfThumbnailSpec {
    public PdfThumbnailModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void generate(String filePath, double page, double width, double height, double quality, Promise promise) {
        try (PdfRenderer renderer = open(filePath)) {
            // The cast truncates, so 1.9 becomes 1, and pages count from zero: page 1 is the
            // second page, and a two-page document accepts only 0 and 1.
            int index = (int) page;
            if (index < 0 || index >= renderer.getPageCount()) {
                promise.reject("INVALID_PAGE", "Page " + index + " is not in the document, which has " + renderer.getPageCount() + " pages");
                // Returning inside the try still closes the renderer.
                return;
            }
            promise.resolve(render(renderer, index, (int) width, (int) height, (int) quality));
        } catch (IOException | RuntimeException e) {
            promise.reject("GENERATE_FAILED", "Cannot make a thumbnail of " + filePath + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void generateAllPages(String filePath, double width, double height, double quality, Promise promise) {
        try (PdfRenderer renderer = open(filePath)) {
            WritableArray pages = Arguments.createArray();
            // A document with no pages resolves an empty array.
            for (int index = 0; index < renderer.getPageCount(); index++) {
                // A failure on any page rejects the whole call, and files already written for
                // earlier pages stay in the cache.
                pages.pushMap(render(renderer, index, (int) width, (int) height, (int) quality));
            }
            promise.resolve(pages);
        } catch (IOException | RuntimeException e) {
            promise.reject("GENERATE_FAILED", "Cannot make thumbnails of " + filePath + ": " + e.getMessage(), e);
        }
    }

    // The renderer owns the descriptor once it is made; before that, a failure closes it here.
    private static PdfRenderer open(String filePath) throws IOException {
        String path = filePath.startsWith("file://") ? Uri.parse(filePath).getPath() : filePath;
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            return new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException e) {
            descriptor.close();
            throw e;
        }
    }

    // Renders one page, scaled to width x height on white, into a new JPEG in the cache directory.
    private WritableMap render(PdfRenderer renderer, int index, int width, int height, int quality) throws IOException {
        // A width or height of zero or less makes createBitmap throw, and the catch in the caller
        // turns that into GENERATE_FAILED.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            // JPEG has no alpha, so the page is drawn over white rather than over transparent
            // pixels.
            bitmap.eraseColor(Color.WHITE);
            // With no clip and no transform, the page is scaled to fill the whole bitmap, so its
            // shape follows width x height rather than the page's own proportions.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            File file = File.createTempFile("pdf-thumbnail-", ".jpg", getReactApplicationContext().getCacheDir());
            try (FileOutputStream output = new FileOutputStream(file)) {
                // quality is the 0 to 100 JPEG quality, truncated from the double passed in.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            }
            WritableMap result = Arguments.createMap();
            result.putString("uri", Uri.fromFile(file).toString());
            result.putInt("width", width);
            result.putInt("height", height);
            return result;
        } finally {
            // The bitmap is recycled even when writing fails, and it is never used after compress.
            bitmap.recycle();
        }
    }
}
