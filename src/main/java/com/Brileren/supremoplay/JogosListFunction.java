/*
 * One-argument function over a captured list and a JogosDiaActivity, whose type is set by the
 * constructor's parameter order. The (activity, list) constructor gives type 0 and the (list,
 * activity) constructor gives type 1. Each invoke unboxes an int and passes it, with the list, to
 * the matching openJogo handler.
 */
package com.Brileren.supremoplay;

import java.util.List;

public final class JogosListFunction implements kotlin.jvm.functions.Function1 {

    public final int type;

    public final JogosDiaActivity activity;

    public final List list;

    public JogosListFunction(JogosDiaActivity activity, List list) {
        this.type = 0;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final Object invoke(Object obj) {
        // Unboxing happens before the switch, so a null or non-Integer argument fails for both
        // types.
        int intValue = (Integer) obj;
        switch (this.type) {
            case 0:
                return JogosDiaActivity.openJogo$lambda$17$lambda$16(this.activity, this.list, intValue);
            default:
                return JogosDiaActivity.openJogo$lambda$19$lambda$18(this.activity, this.list, intValue);
        }
    }

    public JogosListFunction(List list, JogosDiaActivity activity) {
        this.type = 1;
        this.list = list;
        this.activity = activity;
    }
}
