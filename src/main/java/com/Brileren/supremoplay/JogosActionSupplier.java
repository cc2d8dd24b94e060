/*
 * No-argument function that runs a JogosDiaActivity action for a Jogo captured at construction and
 * returns the handler's result. Type 0 runs the card-click handler; any other value runs the
 * openJogo handler.
 */
package com.Brileren.supremoplay;

public final class JogosActionSupplier implements kotlin.jvm.functions.Function0 {

    public final int type;

    public final JogosDiaActivity activity;

    public final Jogo jogo;

    public JogosActionSupplier(JogosDiaActivity activity, Jogo jogo, int type) {
        this.type = type;
        this.activity = activity;
        this.jogo = jogo;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return JogosDiaActivity.onJogoCardClicked$lambda$13(this.activity, this.jogo);
            default:
                return JogosDiaActivity.openJogo$lambda$17(this.activity, this.jogo);
        }
    }
}
