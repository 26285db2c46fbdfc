/*
 * Binds a SavedStateRegistry to the lifecycle of a SavedStateRegistryOwner so the owner's state
 * can be written to and restored from a Bundle. Instances come from create or the Companion
 * Factory, which reject a null owner and build a fresh registry. performAttach must run while the
 * lifecycle is still INITIALIZED; performRestore attaches on demand and must run before STARTED,
 * and performSave writes the registry's state into the given bundle.
 */
package app.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SavedStateRegistryController {
    public static final Factory Companion = new Factory(null);
    private final SavedStateRegistryOwner owner;
    private final SavedStateRegistry savedStateRegistry;
    private boolean restored;

    /**
     * The marker is ignored; it only lets Factory reach the private constructor.
     */
    public SavedStateRegistryController(SavedStateRegistryOwner owner, DefaultConstructorMarker marker) {
        this(owner);
    }

    public static final SavedStateRegistryController create(SavedStateRegistryOwner owner) {
        return Companion.create(owner);
    }

    public SavedStateRegistry getSavedStateRegistry() {
        return this.savedStateRegistry;
    }

    public void performAttach() {
        Lifecycle lifecycle = this.owner.getLifecycle();
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        lifecycle.addObserver(new Recreator(this.owner));
        this.savedStateRegistry.performAttach$savedstate_release(lifecycle);
        // Marks attachment as done so performRestore does not call performAttach again.
        this.restored = true;
    }

    public void performRestore(Bundle savedState) {
        if (!this.restored) {
            performAttach();
        }
        Lifecycle lifecycle = this.owner.getLifecycle();
        // Restoring after the owner reaches STARTED or RESUMED throws, so it must happen during
        // early creation.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException("performRestore cannot be called when owner is " + lifecycle.getCurrentState());
        }
        this.savedStateRegistry.performRestore$savedstate_release(savedState);
    }

    public void performSave(Bundle outBundle) {
        // A null outBundle is rejected before the registry writes into it.
        Intrinsics.checkNotNullParameter(outBundle, "outBundle");
        this.savedStateRegistry.performSave(outBundle);
    }

    private SavedStateRegistryController(SavedStateRegistryOwner owner) {
        this.owner = owner;
        this.savedStateRegistry = new SavedStateRegistry();
    }

    public static final class Factory {
        private Factory() {
        }

        public SavedStateRegistryController create(SavedStateRegistryOwner owner) {
            Intrinsics.checkNotNullParameter(owner, "owner");
            return new SavedStateRegistryController(owner, null);
        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
