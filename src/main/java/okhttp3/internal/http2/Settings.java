/*
 * Stores up to ten integer settings by index in an array, with a bitmask recording which indices
 * have been set. set stores a value and marks its bit, and each named getter returns its value
 * only when that bit is set, falling back to a default otherwise. merge copies only the set
 * entries of another instance over this one.
 */
package okhttp3.internal.http2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Settings {
    public static final Companion companion = new Companion(null);
    // bit i of mask is set when values[i] holds a value
    private int mask;
    private final int[] values = new int[10];

    public final int valueAt(int index) {
        return this.values[index];
    }

    public final int headerTableSize() {
        return (this.mask & 2) != 0 ? this.values[1] : -1;
    }

    public final int maxConcurrentStreams() {
        return (this.mask & 16) != 0 ? this.values[4] : Integer.MAX_VALUE;
    }

    public final int initialWindowSize() {
        // Index 7 maps to bit 1 << 7 = 128; while that bit is unset, the result is 65535.
        return (this.mask & 128) != 0 ? this.values[7] : 65535;
    }

    public final int maxFrameSize(int defaultValue) {
        return (this.mask & 32) != 0 ? this.values[5] : defaultValue;
    }

    public final boolean isSet(int index) {
        return (this.mask & (1 << index)) != 0;
    }

    public final void merge(Settings other) {
        Intrinsics.checkNotNullParameter(other, "other");
        for (int i = 0; i < 10; i++) {
            if (other.isSet(i)) {
                set(i, other.valueAt(i));
            }
        }
    }

    public final Settings set(int index, int value) {
        // An index outside 0 to 9 is ignored, leaving both mask and values unchanged.
        if (0 <= index && index < this.values.length) {
            this.mask |= 1 << index;
            this.values[index] = value;
        }
        return this;
    }

    public final int size() {
        return Integer.bitCount(this.mask);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
