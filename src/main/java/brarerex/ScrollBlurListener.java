/*
 * On each scroll, sets the blurred image's alpha from how far the list container has moved up past
 * 70% of mTextViewTargetHeight, capped at 1.
 */
package brarerex;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.zennenix.sdk.activity.DummySectionFragment;

public final class ScrollBlurListener implements OnScrollListener {

    final DummySectionFragment fragment;

    public ScrollBlurListener(final DummySectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
                         final int visibleItemCount, final int totalItemCount) {

        // E.g. top -140 with target height 200 gives 140/140 = 1.0, and top -70 gives 0.5; only
        // the upper bound is applied, so a positive top gives a negative value.
        fragment.alpha = ((-this.fragment.listContainer.getTop() / ((this.fragment.mTextViewTargetHeight) * (float) 0.7)));

        if (fragment.alpha > 1)
            fragment.alpha = 1;

        fragment.mZennenixFragmentBlurredImageView.setAlpha(fragment.alpha);
    }
}
