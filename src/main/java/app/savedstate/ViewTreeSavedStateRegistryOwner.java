/*
 * Attaches a SavedStateRegistryOwner to a View as a tag under ViewIds.savedStateOwnerTag; a null
 * view is rejected, while a null owner is stored as the tag value.
 */
package app.savedstate;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public abstract class ViewTreeSavedStateRegistryOwner {
    public static final void setViewTreeSavedStateRegistryOwner(View view, SavedStateRegistryOwner savedStateRegistryOwner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(ViewIds.savedStateOwnerTag, savedStateRegistryOwner);
    }
}
