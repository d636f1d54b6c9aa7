/*
 * Blurs the fragment's mImageNormal bitmap by passing 24 to Blur.fastblur, then posts a
 * BlurredImageUpdater through runOnUiThread, so the view is set on the UI thread whichever thread
 * runs this.
 */
package brarerex;

import android.graphics.Bitmap;

import com.zennenix.sdk.activity.DummySectionFragment;
import com.zennenix.sdk.ui.Blur;

public final class BlurImageTask implements Runnable {

    final DummySectionFragment fragment;

    public BlurImageTask(final DummySectionFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        final Bitmap blurredBitmap = Blur.fastblur(
                this.fragment.mainActivity.getApplicationContext(),
                this.fragment.mImageNormal, 24);

        this.fragment.mainActivity
                .runOnUiThread(new BlurredImageUpdater(this, blurredBitmap));
    }
}
