/*
 * Stateless no-argument function that returns values from static accessors according to the type
 * code. Types 0 and 1 read AuthRepository values, type 2 the live Gson instance, and type 3 the
 * DnsServiceNative API service. Any other value returns the HTTP client from HomeActivity's
 * buildSharedHttpClient handler.
 */
package com.Brileren.supremoplay;

public final class StartupSupplier implements kotlin.jvm.functions.Function0 {

    public final int type;

    public StartupSupplier(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return AuthRepository.access$getDnsJson$cp();
            case 1:
                return AuthRepository.getHEX_HASH();
            case 2:
                return ChannelsActivity.getLiveGson$lambda$2();
            case 3:
                return DnsServiceNative.getApiService$lambda$1();
            default:
                return HomeActivity.buildSharedHttpClient$lambda$7();
        }
    }
}
