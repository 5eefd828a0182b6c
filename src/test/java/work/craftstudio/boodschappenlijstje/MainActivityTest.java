/*
 * Robolectric tests that start MainActivity, reach its bridge WebView and talk to the
 * VisibleViewport plugin as the page would. Each call posts a JSON message through the WebView's
 * JavaScript interface, drains the loopers, and reads the reply from the last JavaScript the
 * bridge evaluated. The LaidOutWebView shadow lets layout calls give the WebView a real frame, so
 * the plugin sees the sizes the tests set.
 */
package work.craftstudio.boodschappenlijstje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LaidOutWebView.class)
public class MainActivityTest {
    /**
     * Options for addListener, subscribing to the boundsChanged event whose replies carry the
     * bounds as data.
     */
    private static final String LISTEN = "{\"eventName\":\"boundsChanged\"}";

    /**
     * JUnit builds a new test instance per test, so each test gets its own set-up activity and
     * WebView.
     */
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private final WebView web = app.get().getBridge().getWebView();

    @Test
    public void startsBridgeWithPluginSendingFirstBounds() {
        assertTrue(app.get().getBridge().getPlugin("VisibleViewport").getInstance() instanceof VisibleViewportPlugin);
        // The WebView had no size when load ran; the bounds of its first layout wait for the listener.
        assertEquals("{\"height\":470,\"width\":320}", call("addListener", LISTEN));
    }

    @Test
    public void boundsChangedOnlyWhenSizeChanges() {
        call("addListener", LISTEN);
        web.layout(0, 0, 320, 300);
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("{\"height\":300,\"width\":320}", answer());
        // Marks the last evaluated script, so an unchanged answer shows that no event followed a
        // second layout pass of the same 320x300 size.
        web.evaluateJavascript("nothing new", null);
        web.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("nothing new", answer());
    }

    @Test
    public void measureResolvesVisibleBoundsCutToFrameAndDecor() {
        assertEquals("{\"height\":470,\"width\":320}", call("measure", "{}"));
        View decor = app.get().getWindow().getDecorView();
        decor.layout(0, 0, 320, 1000);
        web.layout(0, 100, 320, 1000);
        // The decor reaches 1000, so the cut is the 470-high bound seen at start: 470 - 100 top =
        // 370.
        assertEquals("{\"height\":370,\"width\":320}", call("measure", "{}"));
        decor.layout(0, 0, 320, 300);
        web.layout(0, 100, 320, 1000);
        // Now the decor ends first, at 300: 300 - 100 top = 200.
        assertEquals("{\"height\":200,\"width\":320}", call("measure", "{}"));
        // Nothing is measurable without a width, nor when the view lies wholly below the cut.
        web.layout(0, 0, 0, 470);
        assertEquals("{}", call("measure", "{}"));
        web.layout(0, 300, 320, 600);
        // A top of 300 meets the decor bottom of 300, leaving no visible height.
        assertEquals("{}", call("measure", "{}"));
    }

    @Test
    public void destroyRemovesLayoutListener() {
        // ViewTreeObserver has no public count, so its private listener list is read by
        // reflection; setup leaves exactly one layout listener.
        Object listeners = ReflectionHelpers.getField(web.getViewTreeObserver(), "mOnGlobalLayoutListeners");
        assertEquals(1, (int) ReflectionHelpers.callInstanceMethod(listeners, "size"));
        app.destroy();
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(listeners, "size"));
    }

    /** Posts a call as the page does, runs the bridge's plugin thread and returns the answer. */
    private String call(String method, String options) {
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"1\",\"pluginId\":\"VisibleViewport\",\"methodName\":\"" + method
                        + "\",\"options\":" + options + ",\"type\":\"message\"}");
        // Idles every looper, not only main, since the plugin call runs on the bridge's plugin
        // thread before its reply is posted.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        return answer();
    }

    /** The data of the last answer that the bridge has sent to the page. */
    private String answer() {
        shadowOf(Looper.getMainLooper()).idle();
        // The greedy pattern drops everything through the last "data": and a closing "})", leaving
        // the data JSON; a script with neither, like the marker, comes back whole.
        return shadowOf(web).getLastEvaluatedJavascript().replaceAll(".*\"data\":|\\}\\)$", "");
    }

    /** Robolectric's WebView engine keeps a 0x0 frame, where a real engine hands the frame to View. */
    @Implements(WebView.class)
    public static class LaidOutWebView extends ShadowWebView {
        /**
         * Robolectric injects the WebView this shadow belongs to.
         */
        @RealObject private WebView real;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Calls View's own setFrame past the shadow, so position, width and height follow the
            // layout calls.
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
