package app.savedstate;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistry;
import androidx.viewpager.widget.PagerAdapter;

import com.lorsanor.loancalculator.R;
import com.lorsanor.uilibrary.CustomViewPager;

import okhttp3.internal.http2.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void settingsMergeCopiesOnlySetSlots() {
        Settings ours = new Settings().set(1, 4096).set(5, 16384);
        Settings theirs = new Settings().set(5, 32768).set(6, 100).set(10, 1);
        // Id 10 is not kept, so theirs holds only slots 5 and 6.
        assertEquals(2, theirs.size());
        // merge copies only the slots set in theirs: slot 5 is overwritten, slot 6 added and slot
        // 1 kept, giving 3.
        ours.merge(theirs);
        assertEquals(3, ours.size());
        assertEquals(4096, ours.headerTableSize());
        assertEquals(32768, ours.maxFrameSize(0));
        assertEquals(100, ours.valueAt(6));
        // Unset slots give fallbacks: -1 for the header table size, the caller's default for max
        // frame size, and 65535 and Integer.MAX_VALUE for the others.
        assertEquals(-1, new Settings().headerTableSize());
        assertEquals(7, new Settings().maxFrameSize(7));
        assertEquals(65535, new Settings().initialWindowSize());
        assertEquals(Integer.MAX_VALUE, new Settings().maxConcurrentStreams());
    }

    @Test
    public void viewPagerIgnoresSwipesWhilePagingIsOff() {
        Context context = RuntimeEnvironment.getApplication();
        CustomViewPager pager = new CustomViewPager(context, null);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 2; }
            @Override public boolean isViewFromObject(@NonNull View v, @NonNull Object o) { return v == o; }
            @NonNull @Override public Object instantiateItem(@NonNull ViewGroup c, int p) {
                View v = new View(c.getContext());
                c.addView(v);
                return v;
            }
            @Override public void destroyItem(@NonNull ViewGroup c, int p, @NonNull Object o) { c.removeView((View) o); }
        });
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // The same DOWN event is taken while paging is on and refused by both touch handlers once
        // setEnablePaging(false) is called.
        assertTrue(pager.onTouchEvent(down));
        pager.setEnablePaging(false);
        assertFalse(pager.onTouchEvent(down));
        assertFalse(pager.onInterceptTouchEvent(down));
    }

    @Test
    public void ownerIsStoredUnderTheSharedTag() {
        SavedStateRegistryOwner owner = new SavedStateRegistryOwner() {
            // Only the identity of the owner is checked, so its getters may return null here.
            @NonNull @Override public Lifecycle getLifecycle() { return null; }
            @Override public SavedStateRegistry getSavedStateRegistry() { return null; }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        ViewTreeSavedStateRegistryOwner.setViewTreeSavedStateRegistryOwner(view, owner);
        // The owner must come back as the same object from this tag id.
        assertSame(owner, view.getTag(R.id.view_tree_saved_state_owner));
    }
}
