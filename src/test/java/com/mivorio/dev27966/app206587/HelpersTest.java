/*
 * Checks several small helpers, each test building its own views or parsers in the Robolectric
 * application or in a set-up Activity: how AspectRatioImageView measures, how ViewUtils replaces
 * views and answers its lookups, XmlParserHelper, AnimationStarter, DetachingRecyclerView, the
 * Glide options and the analytics session around the launcher. The tests share nothing but the
 * context.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * An EXACTLY spec, so the parent's offer is a fixed size.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private AspectRatioImageView imageView(String constrain) {
        AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, constrain).build());
        ShapeDrawable drawable = new ShapeDrawable();
        // A 100 by 50 drawable, so its ratio is 2:1.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        // 10 px left and right, none at top and bottom.
        view.setPadding(10, 0, 10, 0);
        return view;
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatioWithinItsLimits() {
        AspectRatioImageView both = imageView("width|height");
        both.measure(exactly(300), exactly(200));
        assertEquals(300, both.getMeasuredWidth());
        // Content width 300 - 20 = 280 keeps the 2:1 ratio at height 140; with no vertical padding
        // the view is 140 tall.
        assertEquals(140, both.getMeasuredHeight());

        AspectRatioImageView width = imageView("width");
        width.measure(exactly(300), exactly(400));
        // Limited by width only, the 400 offered in height goes unused and the height is still
        // 140.
        assertEquals(140, width.getMeasuredHeight());
    }

    @Test
    public void replaceWithLayoutTakesTheOldViewsPlace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);
        View first = new View(activity);
        View old = new View(activity);
        parent.addView(first);
        parent.addView(old);
        // The new view takes index 1 in the parent, where the old one was.
        View replaced = ViewUtils.replaceWithLayout(old, R.layout.toolbar);
        assertSame(replaced, parent.getChildAt(1));
        assertEquals(R.id.toolbar, replaced.getId());
        assertEquals(2, parent.getChildCount());
        // A view with no parent gives null.
        assertNull(ViewUtils.replaceWithLayout(new View(activity), R.layout.toolbar));
        assertFalse(ViewUtils.ScreenUtils.isSmallScreen(null));
        // Each call returns a new array.
        assertNotSame(ViewUtils.AdSizeType.getValues(), ViewUtils.AdSizeType.getValues());
    }

    @Test
    public void xmlParserHelperReadsTextAndAttributes() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // The attribute is written Href to check that the lookup ignores case.
        parser.setInput(new StringReader("<a Href='x'><b>text</b><c/></a>"));
        parser.nextTag();
        assertEquals("x", XmlParserHelper.getAttributeValue(parser, "href"));
        // A missing or empty name gives an empty string.
        assertEquals("", XmlParserHelper.getAttributeValue(parser, "src"));
        assertEquals("", XmlParserHelper.getAttributeValue(parser, ""));
        parser.nextTag();
        assertEquals("text", XmlParserHelper.readText(parser));
        // readText leaves the parser on b's end tag, ready for the next sibling.
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertEquals("b", parser.getName());
    }

    @Test
    public void animationStarterSkipsGoneViews() {
        TextView view = new TextView(context);
        // run attaches the animation to a visible view.
        new AnimationStarter(view, new AlphaAnimation(0, 1)).run();
        assertTrue(view.getAnimation() != null);
        TextView gone = new TextView(context);
        gone.setVisibility(View.GONE);
        new AnimationStarter(gone, new AlphaAnimation(0, 1)).run();
        // A GONE view is given none.
        assertNull(gone.getAnimation());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOffScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list);
        // Removing the list from the window detaches it, which clears its adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideConfigurationDecodesArgb8888() throws Exception {
        GlideBuilder builder = new GlideBuilder(context);
        new GlideConfiguration().applyOptions(context, builder);
        // The builder keeps the format in a private field, read here by reflection.
        java.lang.reflect.Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }

    @Test
    public void analyticsLeavesOutAnEmptyTypeAndEndsWithTheLastScreen() {
        org.robolectric.android.controller.ActivityController<Activity000> launcher =
                Robolectric.buildActivity(Activity000.class).setup();
        // An empty type is left out, so the event holds only the package name.
        AnalyticsHelper.logPageView("");
        java.util.List<String> events = com.flurry.android.a.c();
        assertEquals("page_view {package_name=com.mivorio.dev27966.app206587}", events.get(events.size() - 1));
        // The launcher is the root of the app's task: leaving it does not end the session.
        org.robolectric.Shadows.shadowOf(launcher.get()).setIsTaskRoot(true);
        // Stopped but not finished, so analytics stays on.
        launcher.pause().stop();
        assertTrue(AnalyticsHelper.isEnabled());
        // Finishing the launcher before it is stopped again ends the session.
        launcher.restart().resume().get().finish();
        launcher.pause().stop();
        assertFalse(AnalyticsHelper.isEnabled());
    }
}
