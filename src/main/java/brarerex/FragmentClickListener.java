/*
 * Click handler for a DummySectionFragment: any click, whichever view it hits, opens the options
 * menu of the activity the fragment is attached to.
 */
package brarerex;

import android.view.View;
import android.view.View.OnClickListener;

import com.zennenix.sdk.activity.DummySectionFragment;

public final class FragmentClickListener implements OnClickListener {
    final DummySectionFragment fragment;

    public FragmentClickListener(final DummySectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.getActivity().openOptionsMenu();
    }
}
