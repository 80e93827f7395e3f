/*
 * Drives a libGDX lighting Environment and a background color from a single day-to-night value.
 * The constructor starts in the day state with an ambient light and one directional sun. setTime
 * then linearly blends ambient color, sun color, sun direction and background between their day
 * and night settings, replacing the ambient attribute and updating sun and currentBg in place.
 */
package de.alvovik.mertcraft.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

public final class DayNightCycle {
    /**
     * setTime changes the attributes of this environment but never replaces the object itself.
     */
    public final Environment env = new Environment();

    // Lights
    private final DirectionalLight sun = new DirectionalLight();

    // --- Tunables: colors for day vs night ---
    // Ambient (all directions)
    private final Color ambDay = new Color(0.35f, 0.35f, 0.35f, 1f);
    private final Color ambNight = new Color(0.05f, 0.05f, 0.08f, 1f);

    // Sun color/intensity and direction in day vs night
    private final Color sunDayColor = new Color(0.95f, 0.95f, 0.90f, 1f);
    private final Color sunNightColor = new Color(0.20f, 0.22f, 0.35f, 1f); // slight blue night tint
    private final Vector3 sunDayDir = new Vector3(-0.6f, -1.0f, -0.3f).nor();
    private final Vector3 sunNightDir = new Vector3(-0.3f, -1.0f, -0.1f).nor();

    // Background clear color
    private final Color bgDay = new Color(0.52f, 0.74f, 1.00f, 1f);
    private final Color bgNight = new Color(0.02f, 0.02f, 0.05f, 1f);
    /**
     * Updated in place by setTime, so a caller holding this reference sees each new color.
     */
    public final Color currentBg = new Color(bgDay);

    public DayNightCycle() {
        // Init environment
        env.set(new ColorAttribute(ColorAttribute.AmbientLight, ambDay));
        env.add(sun);
        sun.set(sunDayColor, sunDayDir);
    }

    /**
     * Out-of-range t is clamped, so 1.3 behaves as full night; at t=0.5 ambient red is
     * 0.35+(0.05-0.35)*0.5=0.20.
     */
    public void setTime(float t) { // t: 0 = day, 1 = night
        t = MathUtils.clamp(t, 0f, 1f);

        // --- Ambient ---
        Color amb = new Color(
                MathUtils.lerp(ambDay.r, ambNight.r, t),
                MathUtils.lerp(ambDay.g, ambNight.g, t),
                MathUtils.lerp(ambDay.b, ambNight.b, t),
                1f
        );
        // Replaces the previous ambient attribute of the same type rather than adding a second
        // one.
        env.set(new ColorAttribute(ColorAttribute.AmbientLight, amb));

        // --- Sun ---
        Color sc = new Color(
                MathUtils.lerp(sunDayColor.r, sunNightColor.r, t),
                MathUtils.lerp(sunDayColor.g, sunNightColor.g, t),
                MathUtils.lerp(sunDayColor.b, sunNightColor.b, t),
                1f
        );
        // Blending two unit vectors gives a shorter vector, so the direction is renormalized
        // before it reaches the light.
        Vector3 sd = new Vector3(
                MathUtils.lerp(sunDayDir.x, sunNightDir.x, t),
                MathUtils.lerp(sunDayDir.y, sunNightDir.y, t),
                MathUtils.lerp(sunDayDir.z, sunNightDir.z, t)
        ).nor();
        sun.set(sc, sd);

        // --- Background ---
        currentBg.set(
                MathUtils.lerp(bgDay.r, bgNight.r, t),
                MathUtils.lerp(bgDay.g, bgNight.g, t),
                MathUtils.lerp(bgDay.b, bgNight.b, t),
                1f
        );
    }

}
