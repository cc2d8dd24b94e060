/*
 * No-argument function that casts its target by type code and returns what the handler returns.
 * Type 0 reads from AuthRepository and type 1 from FavoritesActivity's onCreate handler. Any other
 * value reads from SeriesActivity's grid adapter handler.
 */
package com.Brileren.supremoplay;

public final class DispatchingSupplier implements kotlin.jvm.functions.Function0 {

    public final int type;

    /**
     * Held as Object; its class must match the type code, or invoke throws ClassCastException.
     */
    public final Object target;

    public DispatchingSupplier(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return AuthRepository.dnsJson$lambda$5((AuthRepository) this.target);
            case 1:
                return FavoritesActivity.onCreate$lambda$1((FavoritesActivity) this.target);
            default:
                return SeriesActivity.SeriesGridAdapter.onBindViewHolder$lambda$7((SeriesActivity) this.target);
        }
    }
}
