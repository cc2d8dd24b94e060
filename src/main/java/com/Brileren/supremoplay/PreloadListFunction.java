/*
 * One-argument function that casts its argument to List and passes it to
 * PreloadActivity.ignoreChunk, returning that call's result.
 */
package com.Brileren.supremoplay;

import java.util.List;

public final class PreloadListFunction implements kotlin.jvm.functions.Function1 {
    @Override
    public final Object invoke(Object obj) {
        return PreloadActivity.ignoreChunk((List) obj);
    }
}
