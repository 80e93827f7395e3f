/*
 * Renders the in-game view and drives the per-frame game update. render first passes on network
 * events through GameSession on this thread. It then moves the player and runs the world editor,
 * updates what the world renderer shows around the camera's x and z, and advances the day-night
 * time. It draws the world and every entry of renderPlayers with the model batch, overlays the
 * other players' names in 2D, and finally draws the HUD. Lighting comes from the DayNightCycle's
 * environment, to which the player's point light is added, and scratch vectors are reused across
 * frames instead of being allocated each frame.
 */
package de.alvovik.mertcraft.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import de.alvovik.mertcraft.MertCraft;
import de.alvovik.mertcraft.controll.GameCamera;
import de.alvovik.mertcraft.controll.WorldEditorController;
import de.alvovik.mertcraft.entity.VoxelPlayer;
import de.alvovik.mertcraft.game.DayNightCycle;
import de.alvovik.mertcraft.game.GameSession;
import de.alvovik.mertcraft.game.PlayerController;
import de.alvovik.mertcraft.game.WorldRenderer;
import de.alvovik.mertcraft.game.world.ClientWorld;
import de.alvovik.mertcraft.io.BlockRenderPalette;
import de.alvovik.mertcraft.io.BlockTexturePalette;
import de.alvovik.mertcraft.shared.entity.Player;

import java.util.HashMap;

import lombok.Getter;

public class GameScreen extends ScreenAdapter {

    private GameCamera cam;
    private ModelBatch batch;
    private Environment env;

    private final ClientWorld world = GameSession.getInstance().getWorld();
    @Getter
	private WorldRenderer worldRenderer;
    private Player self;
    private PlayerController playerController;
    private WorldEditorController editor;
    private Hud hud;

    private final DayNightCycle cycle = new DayNightCycle();
    /**
     * Warm point light that Left Shift toggles as a flashlight following the player; it sits in
     * the cycle's environment, which both the world and the players are rendered with.
     */
    PointLight playerLight = new PointLight().set(1.0f, 0.9f, 0.7f, 0, 0, 0, 8f);

    private final BlockRenderPalette colorPalette;
    private final BlockTexturePalette texturePalette;

    /**
     * Models to draw, keyed by their Player and filled outside this class; the local player's
     * model is drawn too but gets no name tag.
     */
    public final HashMap<Player, VoxelPlayer> renderPlayers = new HashMap<>();

    /**
     * time is the day-night position swept between 0 and 1 at lightAcc per second, with up giving
     * the direction.
     */
    private float time = 0.0f, lightAcc = 0.01f;
    private boolean up = true;

    private boolean flashLight = false;
    private final Vector3 flashLightPos = new Vector3();

    private final Vector3 oldPosition = new Vector3();
    private final Vector3 tmp = new Vector3(), tmp2 = new Vector3();
    private final Vector3 namePosition = new Vector3();

    private final BitmapFont font = MertCraft.instance.skin.getFont("font");
    private final GlyphLayout layout = new GlyphLayout();

    public GameScreen() {
    	var cfg = new DefaultShader.Config();
        // Lets the shader handle two point lights, so the player's light can take effect.
        cfg.numPointLights = 2;

        batch = new ModelBatch(new DefaultShaderProvider(cfg));

        env = new Environment();
        env.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.7f, 0.7f, 0.75f, 1f));
        env.add(new DirectionalLight().set(1f, 1f, 1f, -1f, -0.8f, -0.2f));


        cycle.env.add(playerLight);
        
        cam = new GameCamera(75, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), world);
        cam.near = 0.2f;
        cam.far = 512f;
        cam.update(true);

        colorPalette = BlockRenderPalette.load("block_colors.json");
        texturePalette = new BlockTexturePalette(Gdx.files.internal("block_textures.json"));
        worldRenderer = new WorldRenderer(world, colorPalette, texturePalette);
        playerController = new PlayerController(world);
        editor = new WorldEditorController(world, cam);
        self = GameSession.getInstance().getSelf();
    }

    @Override
	public void show() {
		hud = new Hud(cam, world, texturePalette);
	}

    @Override
    public void render(float delta) {
    	GameSession.getInstance().updateListener();

        // Caps the step at 1/30 s, so a 0.1 s hitch moves the player as if about 0.033 s had
        // passed; the day-night sweep below still uses the raw delta.
        float dt = Math.min(Gdx.graphics.getDeltaTime(), 1.0f / 30f);

        oldPosition.set(self.getX(), self.getY(), self.getZ());
        playerController.update(dt, cam);

        if (Gdx.input.isKeyJustPressed(Keys.SHIFT_LEFT)) {
            flashLight = !flashLight;
        }

        if (flashLight) {
            flashLightPos.set(self.getX(), self.getY(), self.getZ());

            playerLight.setPosition(flashLightPos);
            playerLight.intensity = 1.0f;
            playerLight.set(playerLight.color, flashLightPos, 8f);
        } else {
            playerLight.intensity = 0f;
        }

        editor.update();
        worldRenderer.updateVisible(cam.position.x, cam.position.z);

        // Example: at lightAcc 0.01, time climbs from 0 to 1 over 100 s of frames and falls back
        // over another 100 s. It can overshoot 1 or drop below 0 by one frame's step before
        // turning.
        if (up) {
            time += delta * lightAcc;
            cycle.setTime(time);
            if (time >= 1.0f) up = false;
        } else {
            time -= delta * lightAcc;
            cycle.setTime(time);
            if (time <= 0.0f) up = true;
        }

        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glClearColor(cycle.currentBg.r, cycle.currentBg.g, cycle.currentBg.b, cycle.currentBg.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        batch.begin(cam);

        worldRenderer.render(batch, cycle.env);

        for (var entry : renderPlayers.entrySet()) {
            var player = entry.getKey();
            // Each model is placed one unit below the player's reported position.
            tmp.set(player.getX(), player.getY() - 1f, player.getZ());
            tmp2.set(player.velX, player.velY, player.velZ);
            entry.getValue().update(tmp, tmp2, player.yaw, player.pitch, dt);
            entry.getValue().render(batch, cycle.env);
        }

        batch.end();

        // Names are drawn with depth testing and depth writes off, so they show through blocks;
        // both are switched back on before the HUD and the next frame.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(false);
        Batch nameBatch = MertCraft.instance.stage.getBatch();

        // The name batch is the stage's own, so it draws in stage coordinates, the same space
        // renderPlayerName projects into.
        MertCraft.instance.stage.getCamera().update();

        nameBatch.setProjectionMatrix(MertCraft.instance.stage.getCamera().combined);

        nameBatch.begin();

        for (var entry : renderPlayers.entrySet()) {
            if (!entry.getKey().equals(self)) {
                renderPlayerName(nameBatch, entry.getKey());
            }
        }

        nameBatch.end();

        Gdx.gl.glDepthMask(true);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);

        worldRenderer.cleanup();

        hud.render();
    }

    private void renderPlayerName(Batch batch, Player player) {
        namePosition.set(player.getX(), player.getY() + 1.8f, player.getZ());
        // Projects a copy because namePosition is needed again for the distance check, into the
        // stage's coordinates, which the name batch draws in.
        var screen = cam.project(namePosition.cpy(), 0, 0, MertCraft.instance.stage.getWidth(), MertCraft.instance.stage.getHeight());

        // A window depth outside 0 to 1 lies outside the camera's depth range, so no name is
        // drawn.
        if (screen.z <= 0f || screen.z >= 1f) {
            return;
        }

        float dist = cam.position.dst(namePosition);
        // Shrinks names with distance: at 4 units 8/4 = 2 is capped to 1.3, at 10 units the scale
        // is 0.8, and at 20 units 0.4 is raised to 0.6.
        float scale = MathUtils.clamp(8f / dist, 0.6f, 1.3f);

        // The font comes from the shared skin, so its scale is put back after drawing.
        var oldScale = font.getData().scaleX;
        font.getData().setScale(scale);

        String name = player.getName();
        layout.setText(font, name);

        // place above head
        float x = screen.x - layout.width * 0.5f;
        float y = screen.y + 18f;

        // shadow
        font.setColor(0, 0, 0, 0.7f);
        // The shadow is offset one unit right and down at 70% black, and is drawn first so the
        // white text covers it.
        font.draw(batch, name, x + 1, y - 1);
        // text
        font.setColor(1, 1, 1, 1f);
        font.draw(batch, name, x, y);

        font.getData().setScale(oldScale);
    }

    @Override
    public void resize(int w, int h) {
        cam.viewportWidth = w;
        cam.viewportHeight = h;
        cam.update();

        hud.update(w, h);
    }

    @Override
    public void dispose() {
        batch.dispose();

        worldRenderer.dispose();
        hud.dispose();
    }
}
