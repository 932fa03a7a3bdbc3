package tech.velridex.sdk;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * An adapter that extends {@link FragmentStatePagerAdapter}, holds {@link Fragment} objects of questions and arbitrates between them.
 */
abstract class ViewsSmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by pager position. It holds only fragments that are currently instantiated.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public ViewsSmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may hand back a fragment it already holds rather than a new one, so whatever it
        // returns is registered.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Unregister when the item is inactive
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Unregistered before super destroys it, so a lookup never returns a fragment being torn
        // down.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position) {
        // null for any position that is not currently instantiated.
        return registeredFragments.get(position);
    }
}
