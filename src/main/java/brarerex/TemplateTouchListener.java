/*
 * Touch handler for a template view. It finds the first of the template's actions whose frame,
 * widened by 5 dp on each side, strictly contains the touch. If the main activity is still alive,
 * it reports that action to the server, then either opens its URL or relaunches the host app.
 * After that it calls the shared template result callback, sets the animation and removes the
 * fragment. Every MotionEvent is tested, whatever its action, and true is returned only when an
 * action was hit.
 */
package brarerex;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.zennenix.sdk.activity.DummySectionFragment;
import com.zennenix.sdk.classes.ZennenixInstance;
import com.zennenix.sdk.models.ZennenixAction;
import com.zennenix.sdk.models.ZennenixRect;

public final class TemplateTouchListener implements OnTouchListener {
    final DummySectionFragment fragment;

    public TemplateTouchListener(final DummySectionFragment fragment) {
        this.fragment = fragment;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        boolean result = false;
        final float x = event.getX();
        final float y = event.getY();

        int clickedActionIndex = -1;
        int actionIndex = 0;
        float extendBorder = 0;

        final DisplayMetrics displayMetrics = this.fragment.getResources()
                .getDisplayMetrics();

        // 5 dp in pixels; at density 2.0 this is 10 px, so a frame at x 100 with w 50 accepts 90 <
        // x < 160.
        extendBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                displayMetrics);

        for (final ZennenixAction actionItem : this.fragment.template.getActions()) {

            final ZennenixRect frame = actionItem.getFrame();

            // Actions without a frame are skipped; the counter still advances, as it indexes the list.
            if (frame == null) {
                actionIndex++;
                continue;
            }

            final float MINx = frame.getX() - extendBorder;
            final float MAXx = frame.getX() + frame.getW() + extendBorder;

            final float MINy = frame.getY() - extendBorder;
            final float MAXy = frame.getY() + frame.getH() + extendBorder;

            // Strict comparisons make a touch exactly on the widened edge a miss; where frames
            // overlap, the earlier action in the list wins.
            if (MINx < x && x < MAXx && MINy < y && y < MAXy) {
                clickedActionIndex = actionIndex;
                break;
            }

            actionIndex++;
        }

        // Marker sent to the result callback when the hit action's type is not "action".
        String action = "!__NULL__!";

        if (clickedActionIndex != -1) {

            result = true;

            ZennenixAction zennenixAction;

            // The action is fetched again by index, and the loop kept the index matched to the
            // list by counting skipped entries too.
            if ((zennenixAction = this.fragment.template.getActions().get(
                    clickedActionIndex)) != null) {

                if (zennenixAction.getType().equals("action")) {
                    action = zennenixAction.getValue();
                }

                // isDestroyed needs API 17, hence the NewApi suppression; with a destroyed
                // activity nothing happens, yet the event is still consumed.
                if (this.fragment.mainActivity.isDestroyed() == false) {

                    this.fragment.mainActivity.notifyServer(zennenixAction,
                            this.fragment.template.getImageGuid());
                    ZennenixInstance.sharedInstance()
                            .setDidTemplateVisible(false);

                    // Only a valueType of exactly "URL" opens the value as a link; a null or other
                    // valueType starts the app's own launch intent.
                    if (zennenixAction.getValueType() != null
                            && zennenixAction.getValueType()
                            .equals("URL")) {
                        final Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(zennenixAction.getValue()));

                        // If no app can open the URL, the error is printed and the rest of the
                        // handling still runs.
                        try {
                            this.fragment.getActivity()
                                    .startActivity(intent);
                        } catch (final ActivityNotFoundException e) {
                            e.printStackTrace();

                        }
                    } else {
                        final Intent launchIntent = this.fragment
                                .getActivity()
                                .getPackageManager()
                                .getLaunchIntentForPackage(
                                        this.fragment.getActivity()
                                                .getPackageName());
                        this.fragment.startActivity(launchIntent);
                    }

                    // The callback gets the valueType and either the action's value or the marker.
                    if (ZennenixInstance.sharedInstance()
                            .getTemplateResult() != null) {
                        ZennenixInstance
                                .sharedInstance()
                                .getTemplateResult()
                                .zennenixTemplateResultCallback(
                                        zennenixAction.getValueType(), action);
                    }

                    this.fragment.mainActivity.setAnimation();
                    this.fragment.removeSelf();

                }
            }
        }

        return result;
    }
}
