/*
 * One-argument function for ChannelsActivity. Type 0 passes the argument as a LiveStream to the
 * channels adapter handler. Any other type unboxes it to an int for the category chip handler.
 */
package com.Brileren.supremoplay;

public final class ChannelsFunction implements kotlin.jvm.functions.Function1 {

    public final int type;

    public final ChannelsActivity activity;

    public ChannelsFunction(ChannelsActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.type) {
            case 0:
                return ChannelsActivity.channelsAdapter$lambda$63$lambda$62(this.activity, (LiveStream) obj);
            default:
                {
                    // A null argument throws NullPointerException and a non-Integer throws
                    // ClassCastException, both before the handler runs.
                    int intValue = (Integer) obj;
                    return ChannelsActivity.onCategoryChipSelected$lambda$55(this.activity, intValue);
                }
        }
    }
}
