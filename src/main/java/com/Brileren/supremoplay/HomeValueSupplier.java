/*
 * Wraps two HomeActivity calls as a Kotlin Function0, so a caller can run them later with no
 * argument. Mode 0 returns createContinueAdapter's result, and any other mode returns whatever
 * openXxxActivity yields.
 */
package com.Brileren.supremoplay;

import kotlin.jvm.functions.Function0;

public final class HomeValueSupplier implements Function0 {
    public final int mode;
    public final HomeActivity activity;

    public HomeValueSupplier(HomeActivity homeActivity, int mode) {
        this.mode = mode;
        this.activity = homeActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return HomeActivity.createContinueAdapter(this.activity);
            default:
                return HomeActivity.openXxxActivity(this.activity);
        }
    }
}
