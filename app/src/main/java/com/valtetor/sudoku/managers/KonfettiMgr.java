package com.valtetor.sudoku.managers;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.Angle;
import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.Spread;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.xml.KonfettiView;

/** Confetti on a KonfettiView: a parade from cannons at the bottom, or a burst. */
public class KonfettiMgr {

    /** Where the parade's cannons stand at the bottom of the view. */
    public enum ParadeCannons {LEFT_CENTER_RIGHT}

    private static final List<Integer> COLORS = Arrays.asList(
            Color.rgb(252, 199, 0), Color.rgb(248, 64, 64), Color.rgb(80, 180, 255), Color.rgb(120, 220, 90));

    private final KonfettiView view;

    public KonfettiMgr(KonfettiView view) {
        this.view = view;
    }

    /** Streams confetti upwards from each cannon; spread is the share of a full turn (0..1). */
    public void startParade(int durationMs, int perSecond, ParadeCannons cannons, float spread) {
        int degrees = Math.round(spread * 360);
        List<Party> parties = new ArrayList<>();
        parties.add(parade(durationMs, perSecond, Angle.RIGHT - 45, degrees, 0.0));
        parties.add(parade(durationMs, perSecond, Angle.TOP, degrees, 0.5));
        parties.add(parade(durationMs, perSecond, Angle.LEFT + 45, degrees, 1.0));
        view.start(parties);
    }

    private Party parade(int durationMs, int perSecond, int angle, int spread, double x) {
        return new PartyFactory(new Emitter(durationMs, TimeUnit.MILLISECONDS).perSecond(perSecond))
                .angle(angle).spread(spread).setSpeedBetween(10f, 30f).colors(COLORS)
                .position(new Position.Relative(x, 1.0)).build();
    }

    /** Throws the amount of confetti out of the view's upper middle. */
    public void startBurst(int durationMs, int amount) {
        startBurst(durationMs, amount, 0.5f, 0.5f, 0.3f, 0.3f);
    }

    /** Throws the amount of confetti out of a rectangle given relative to the view (0..1). */
    public void startBurst(int durationMs, int amount, float xMin, float xMax, float yMin, float yMax) {
        view.start(new PartyFactory(new Emitter(durationMs, TimeUnit.MILLISECONDS).max(amount))
                .spread(Spread.ROUND).setSpeedBetween(0f, 30f).setDamping(0.9f).colors(COLORS)
                .shapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                .position(new Position.Relative(xMin, yMin).between(new Position.Relative(xMax, yMax)))
                .build());
    }
}
