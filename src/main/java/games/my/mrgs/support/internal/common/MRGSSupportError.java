package games.my.mrgs.support.internal.common;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSSupportError {

    private MRGSSupportError() {
    }

    @NonNull
    public static MRGSError newError(int code, String message) {
        return new MRGSError(code, message);
    }
}
