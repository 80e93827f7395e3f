/*
 * Draws a 2D overlay after the 3D scene: a white crosshair at the screen's centre and, when the
 * camera's ray hits a registered block within a reach of 5, that block's top texture and name in
 * the top-left corner. update gives the sprite batch and the shape renderer the same orthographic
 * projection in pixels, so it has to run again whenever the window size changes. render switches
 * depth testing off for the overlay and switches it back on afterwards.
 */
package de.alvovik.mertcraft.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;

import de.alvovik.mertcraft.MertCraft;
import de.alvovik.mertcraft.controll.GameCamera;
import de.alvovik.mertcraft.io.BlockTexturePalette;
import de.alvovik.mertcraft.shared.block.BlockRegistry;
import de.alvovik.mertcraft.shared.block.BlockType;
import de.alvovik.mertcraft.shared.world.World;

/**
 * Drawn over the 3D view: a crosshair at the centre of the screen, and the block under it within
 * reach, by its top texture and name.
 */
public class Hud {

    /** The same reach as the block editor's. */
    private static final float REACH = 5f;
    /**
     * All in pixels: ICON is the drawn size of the texture, MARGIN the gap to the screen's edges
     * and between icon and name, and CROSS the half-length of each crosshair arm.
     */
    private static final float ICON = 32f, MARGIN = 10f, CROSS = 8f;

    private final GameCamera cam;
    private final World world;
    private final BlockTexturePalette texturePalette;

    private final SpriteBatch batch = new SpriteBatch();
    private final ShapeRenderer shapes = new ShapeRenderer();
    /**
     * The font comes from the game's skin, so dispose below leaves it alone.
     */
    private final BitmapFont font = MertCraft.instance.skin.getFont("font");
    private int width, height;

    public Hud(GameCamera cam, World world, BlockTexturePalette texturePalette) {
        this.cam = cam;
        this.world = world;
        this.texturePalette = texturePalette;
        update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    public void update(int w, int h) {
        width = w;
        height = h;
        // The origin is bottom-left and y grows upward, which is why the icon's y is height minus
        // margin minus icon size.
        batch.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        shapes.getProjectionMatrix().setToOrtho2D(0, 0, w, h);
        // ShapeRenderer only recomputes its combined matrix here; without this call the new
        // projection would not be used.
        shapes.updateMatrices();
    }

    public void render() {
        // With depth testing off, the overlay is never hidden by what the 3D scene left in the
        // depth buffer; it is switched back on at the end of this method.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);

        float cx = width * 0.5f, cy = height * 0.5f;
        shapes.begin(ShapeRenderer.ShapeType.Line);
        shapes.setColor(Color.WHITE);
        shapes.line(cx - CROSS, cy, cx + CROSS, cy);
        shapes.line(cx, cy - CROSS, cx, cy + CROSS);
        shapes.end();

        GameCamera.Hit hit = cam.raycastBlock(REACH);
        // Null both when the ray hits nothing and when the block's type id is not in the registry,
        // so no icon or name is drawn.
        BlockType type = hit == null ? null : BlockRegistry.unpack(world.getBlock(hit.bx, hit.by, hit.bz));
        if (type != null) {
            batch.begin();
            Texture top = texturePalette.texture(type.name, BlockTexturePalette.Face.PY);
            // A block without a top texture still gets its name, beside an empty spot.
            if (top != null) batch.draw(top, MARGIN, height - MARGIN - ICON, ICON, ICON);
            font.setColor(Color.WHITE);
            // The name starts one margin right of the icon. libGDX draws text downward from y, so
            // the icon's middle plus half the cap height centres the capitals on the icon; in a
            // 720-pixel window the middle is 720 - 10 - 16 = 694.
            font.draw(batch, type.name, MARGIN * 2 + ICON, height - MARGIN - ICON * 0.5f + font.getCapHeight() * 0.5f);
            batch.end();
        }

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
    }

    public void dispose() {
        batch.dispose();
        shapes.dispose();
    }
}
