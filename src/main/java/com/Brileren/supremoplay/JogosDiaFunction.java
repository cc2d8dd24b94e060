/*
 * One-argument function for JogosDiaActivity. Type 0 casts the argument to Integer for the league
 * picker dialog handler. Any other value casts it to Jogo for the channel-processing handler.
 */
package com.Brileren.supremoplay;

public final class JogosDiaFunction implements kotlin.jvm.functions.Function1 {

    public final int type;

    public final JogosDiaActivity activity;

    public JogosDiaFunction(JogosDiaActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.type) {
            case 0:
                return JogosDiaActivity.showLeaguePickerDialog$lambda$11(this.activity, (Integer) obj);
            default:
                return JogosDiaActivity.processJogoChannels$lambda$14(this.activity, (Jogo) obj);
        }
    }
}
