/*
 * Tells the web page how much of the WebView is actually visible, by cutting the view's screen
 * bottom down to the window's visible frame and, on API 30 and later, to the system-bar, cutout
 * and keyboard insets. load installs a layout listener on the UI thread that fires a boundsChanged
 * event only when height or width changes. measure returns the same bounds on request.
 * handleOnDestroy detaches the listener again.
 */
package work.craftstudio.boodschappenlijstje;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VisibleViewport")
public class VisibleViewportPlugin extends Plugin {
    private WebView web;
    private ViewTreeObserver.OnGlobalLayoutListener listener;
    /**
     * The -1 start values make the first real measurement always differ, so it is always sent.
     */
    private int lastHeight = -1;
    private int lastWidth = -1;

    @Override
    public void load() {
        getActivity().runOnUiThread(() -> {
            web = getBridge().getWebView();
            listener = () -> {
                JSObject bounds = bounds();
                // A view that is not laid out yet sends nothing and leaves the last values as they
                // are, so a later layout pass tries again.
                if (bounds == null) return;

                int height = bounds.optInt("height", 0);
                int width = bounds.optInt("width", 0);
                if (height == lastHeight && width == lastWidth) return;

                lastHeight = height;
                lastWidth = width;
                notifyListeners("boundsChanged", bounds, true);
            };
            web.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            // Run once right away so the page gets its first value without waiting for a layout
            // change.
            listener.onGlobalLayout();
        });
    }

    private JSObject bounds() {
        WebView view = getBridge().getWebView();
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Worked example: a top at 100 and a height of 2000 give a bottom of 2100, a frame bottom
        // of 1800 cuts it to 1800, and the height becomes 1700.
        int bottom = location[1] + view.getHeight();

        Rect displayFrame = new Rect();
        view.getWindowVisibleDisplayFrame(displayFrame);
        // An empty frame is ignored so that it cannot pull the bottom up to 0.
        if (displayFrame.height() > 0) {
            bottom = Math.min(bottom, displayFrame.bottom);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View decor = getActivity().getWindow().getDecorView();
            WindowInsets insets = decor.getRootWindowInsets();
            if (insets != null) {
                int[] decorLocation = new int[2];
                decor.getLocationOnScreen(decorLocation);

                // Keep the bottom above system bars, display cutouts and the keyboard.
                int bottomInset = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime()).bottom;
                // The decor's screen bottom minus its bottom insets marks the lowest visible
                // pixel.
                bottom = Math.min(bottom, decorLocation[1] + decor.getHeight() - bottomInset);
            }
        }

        int height = Math.max(0, bottom - location[1]);
        // A fully hidden view counts as not measurable, the same as one that is not laid out.
        if (height == 0) return null;

        JSObject bounds = new JSObject();
        bounds.put("height", height);
        bounds.put("width", view.getWidth());
        return bounds;
    }

    @PluginMethod
    public void measure(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject bounds = bounds();
            // The call resolves with an empty object when nothing can be measured, so callers must
            // allow for missing height and width.
            call.resolve(bounds == null ? new JSObject() : bounds);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // A dead observer cannot take a removal, so it is skipped when isAlive returns false.
        if (web != null && listener != null && web.getViewTreeObserver().isAlive()) {
            web.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
        super.handleOnDestroy();
    }
}
