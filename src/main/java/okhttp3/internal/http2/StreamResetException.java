/*
 * IOException that carries the ErrorCode which reset a stream; its message is "stream was reset: "
 * followed by that code.
 */
package okhttp3.internal.http2;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;

public final class StreamResetException extends IOException {
    public final ErrorCode rootCause;

    public StreamResetException(ErrorCode rootCause) {
        super(Intrinsics.stringPlus("stream was reset: ", rootCause));

        Intrinsics.checkNotNullParameter(rootCause, "errorCode");
        this.rootCause = rootCause;
    }
}
