package com.Brileren.supremoplay;

import z1.a_2;

/**
 * invoke returns whatever the handler returns. Mode 0 builds the continue adapter and any other
 * value calls openXxxActivity.
 */
public final class HomeValueSupplier implements a_2 {
    public final int mode;
    public final HomeActivity activity;

    public HomeValueSupplier(HomeActivity homeActivity, int i) {
        this.mode = i;
        this.activity = homeActivity;
    }

    @Override // z1.a_2
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return HomeActivity.createContinueAdapter(this.activity);
            default:
                return HomeActivity.openXxxActivity(this.activity);
        }
    }
}
