/*
 * Exercises four pieces of SDK code, each on its own: the share dialog shown over a plain
 * FragmentActivity, post creation on the server with the share link built from its id, FloatView's
 * tap and drag handling, and CustomRelativeLayout's state-dependent background built from XML
 * attributes. Each test builds its own activity. Only the post test calls TestSupport.initGame,
 * because it is the only one that talks to the server.
 */
package com.quadara.yogrt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadara.yogrt.android.dialog.DialogCallback;
import com.quadara.yogrt.android.dialog.ShareToYogrtDialog;
import com.quadara.yogrt.android.entity.TypedMedia;
import com.quadara.yogrt.android.fragment.BaseDialogFragment;
import com.quadara.yogrt.android.request.CreatePostRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.Build;
import com.quadara.yogrt.android.widget.CustomRelativeLayout;
import com.quadara.yogrt.android.widget.FloatView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share dialog and post link, FloatView and CustomRelativeLayout. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndWidgetsTest {

    @Test
    public void shareDialogShowsContentAndCallsBackOnShare() throws Exception {
        // Writes an 8x8 PNG into the cache directory so that the dialog receives the path of a
        // real file to load.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        File image = new File(activity.getCacheDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(image);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        final BaseDialogFragment[] clicked = new BaseDialogFragment[1];
        ShareToYogrtDialog dialog = new ShareToYogrtDialog();
        dialog.show(activity.getSupportFragmentManager(), image.getPath(), "Level 7 cleared!", new DialogCallback() {
            @Override
            public void onClick(BaseDialogFragment d) {
                clicked[0] = d;
            }
        });
        TestSupport.idle();
        View view = dialog.getView();
        assertEquals("Level 7 cleared!", ((TextView) view.findViewById(R.id.sharetoyogrt_content)).getText().toString());
        // the 8x8 shot, not the layout's 32x32 placeholder
        assertEquals(8, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.sharetoyogrt_image)).getDrawable())
                .getBitmap().getWidth());

        // Tapping share calls back with the dialog itself and then dismisses it, so getDialog
        // returns null afterwards.
        view.findViewById(R.id.sharetoyogrt_share).performClick();
        TestSupport.idle();
        assertSame(dialog, clicked[0]);
        assertNull(dialog.getDialog());
    }

    @Test
    public void postMadeOnTheServerHasAShareLink() throws Exception {
        // Initialisation points the SDK at the server, which the post request needs.
        TestSupport.initGame();
        CreatePostRequest.Request post = new CreatePostRequest.Request();
        post.content = "Level 7 cleared!";
        CreatePostRequest request = new CreatePostRequest();
        request.setRequest(post, new TypedMedia("image/png", new byte[]{1, 2, 3}, "shot.png"));
        UserCentreTest.await(request);
        // The server assigns the post id, and it must be positive.
        long id = request.getData().id;
        assertTrue(id > 0);
        // The link ends in the id, so for example id 42 gives a link ending "/p/42".
        assertTrue(Build.getPostShareLink(id).endsWith("/p/" + id));
    }

    /**
     * Builds an event with the same down and event time and no meta state, and sends it through
     * the view's own dispatch so that its touch handling runs.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void floatViewClicksOnTapAndMovesOnDrag() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] clicks = new int[1];
        FloatView view = new FloatView(activity, R.mipmap.icon_gust_profile, 10, 20, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        // A down and up at the same point counts as one click and leaves the position at the
        // constructor's x of 10.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(1, clicks[0]);
        assertEquals(10, view.mParam.x);

        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_MOVE, 60, 80);
        // Dragging places the view at the touch point minus the point where the finger went down
        // inside it: x = 60 - 5 = 55 and y = 80 - 5 = 75. It is not the start position plus the
        // delta.
        assertEquals(55, view.mParam.x);
        assertEquals(75, view.mParam.y);
        // off the screen: the move is dropped
        touch(view, MotionEvent.ACTION_MOVE, 5000, 5000);
        Thread.sleep(150);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(150));
        // The up that ends the drag neither moves the view nor clicks, so the position stays at
        // 55,75 and the count stays at 1.
        touch(view, MotionEvent.ACTION_UP, 5000, 5000);
        assertEquals(55, view.mParam.x);
        assertEquals(75, view.mParam.y);
        assertEquals(1, clicks[0]);
    }

    /**
     * getCurrent picks the drawable for the view's current state, so the colour read here follows
     * pressed and enabled.
     */
    private static int color(View view) {
        return ((ShapeDrawable) view.getBackground().getCurrent()).getPaint().getColor();
    }

    @Test
    public void customRelativeLayoutBackgroundFollowsItsState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pressedColor, "#ffff0000")
                .addAttribute(R.attr.normalColor, "#ff00ff00")
                .addAttribute(R.attr.disabledColor, "#ff0000ff")
                .addAttribute(R.attr.showRounded, "true")
                .build();
        CustomRelativeLayout layout = new CustomRelativeLayout(activity, attrs);
        // Normal is green and, with showRounded true, the shape is a rounded rectangle. Pressed
        // then gives red.
        assertEquals(0xff00ff00, color(layout));
        assertTrue(((ShapeDrawable) layout.getBackground().getCurrent()).getShape() instanceof RoundRectShape);
        layout.setPressed(true);
        assertEquals(0xffff0000, color(layout));
        // The layout is still pressed here, yet disabled blue wins, so the disabled state takes
        // precedence over pressed.
        layout.setEnabled(false);
        assertEquals(0xff0000ff, color(layout));

        // without the attributes the layout keeps no background of its own
        assertNull(new CustomRelativeLayout(activity, Robolectric.buildAttributeSet().build()).getBackground());
    }
}
