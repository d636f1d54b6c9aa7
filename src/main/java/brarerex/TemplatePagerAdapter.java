/*
 * Pager adapter with one new DummySectionFragment per template in the activity's list. The count
 * is the list size, or 0 while the templates field is null.
 */
package brarerex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zennenix.sdk.activity.ZennenixMainActivity;
import com.zennenix.sdk.activity.DummySectionFragment;
import com.zennenix.sdk.models.ZennenixTemplateModel;

public final class TemplatePagerAdapter extends FragmentStatePagerAdapter {
    final ZennenixMainActivity activity;

    public TemplatePagerAdapter(final ZennenixMainActivity activity, final FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
    }

    @Override
    public int getCount() {

        if (this.activity.templates != null)
            return this.activity.getTemplates().size();

        else
            return 0;
    }

    @Override
    public Fragment getItem(final int position) {
        // The pager can ask for neighbouring pages before they are shown, so this records the page
        // created last, which may not be the page on screen.
        this.activity.setSelectedIndex(position);

        final ZennenixTemplateModel template = (this.activity.getTemplates().get(position));

        final DummySectionFragment fragment = new DummySectionFragment();
        fragment.setTemplate(template);
        return fragment;
    }
}
