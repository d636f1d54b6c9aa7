/*
 * UI-thread step of BlurImageTask: gives the finished blurred bitmap to the task's fragment
 * through setBlurredImageView.
 */
package brarerex;

import android.graphics.Bitmap;

final class BlurredImageUpdater implements Runnable {

    final BlurImageTask task;
    private final Bitmap blurredBitmap;

    BlurredImageUpdater(final BlurImageTask task, Bitmap blurredBitmap) {
        this.task = task;
        this.blurredBitmap = blurredBitmap;
    }

    @Override
    public void run() {
        this.task.fragment.setBlurredImageView(blurredBitmap);
    }
}
