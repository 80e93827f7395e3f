/*
 * Runs first-person movement for the local player each frame. update reads mouse and keys into
 * yaw, pitch and a horizontal velocity, adds gravity and jumping, then moveAndCollide moves the
 * shared Player one axis at a time. After each axis, intersectsAny checks the box against solid
 * cells and pushOut places it back against the cell it hit. The camera then follows the player,
 * and a move packet goes to the server only when position, rotation or velocity changed since the
 * last frame.
 */
package de.alvovik.mertcraft.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import de.alvovik.mertcraft.shared.entity.Player;
import de.alvovik.mertcraft.shared.net.packet.Services;
import de.alvovik.mertcraft.shared.net.packet.client.ClientMovePacket;
import de.alvovik.mertcraft.shared.world.World;

public class PlayerController {
    /**
     * Read once when the controller is built, so it must be created after the session has entered
     * the world and set its own player; this Player object is then moved in place.
     */
    private final Player player = GameSession.getInstance().getSelf();

    public final Vector3 vel = new Vector3();
    public float yaw = 180f, pitch = 0f;

    /**
     * Half extents of the collision box centred on the player position, giving a box 0.6 wide and
     * 1.8 tall.
     */
    private final Vector3 half = new Vector3(0.30f, 0.90f, 0.30f);

    private final World world;

    private static final float GRAVITY  = -20f;
    private static final float SPEED    = 4.3f;
    private static final float SPRINT   = 1.6f;
    /**
     * With gravity -20, a jump speed of 8 peaks at 8² / (2 × 20) = 1.6 blocks; sprinting gives 4.3
     * × 1.6 = 6.88 blocks per second.
     */
    private static final float JUMP     = 8.0f;

    /**
     * Set only by moveAndCollide when a downward move is stopped, and cleared when a vertical move
     * hits nothing.
     */
    private boolean onGround = false;

    public PlayerController(World world) {
        this.world = world;
        Gdx.input.setCursorCatched(true);
    }

    private final Vector3 oldPosition = new Vector3();
    private final Vector2 oldRot = new Vector2();

    /**
     * Order matters: look, horizontal velocity, gravity, jump, collision, camera, then the change
     * check against the snapshot taken on entry.
     */
    public void update(float dt, PerspectiveCamera cam) {
        oldPosition.set(player.getX(), player.getY(), player.getZ());
        oldRot.set(yaw, pitch);

        float sens = 0.15f;
        yaw   -= Gdx.input.getDeltaX() * sens;
        pitch -= Gdx.input.getDeltaY() * sens;
        // Keeps the view direction from becoming parallel to the camera's up vector, Vector3.Y,
        // which would leave the camera without a usable orientation.
        pitch  = MathUtils.clamp(pitch, -89f, 89f);

        // At yaw 0, fwd is (0, 0, -1) and right is (-1, 0, 0), so D subtracts right to move toward
        // +X; the start yaw of 180 faces +Z.
        Vector3 fwd   = new Vector3(-MathUtils.sinDeg(yaw), 0, -MathUtils.cosDeg(yaw)).nor();
        Vector3 right = new Vector3(fwd.z, 0, -fwd.x);

        Vector3 wish = new Vector3();
        if (Gdx.input.isKeyPressed(Input.Keys.W)) wish.add(fwd);
        if (Gdx.input.isKeyPressed(Input.Keys.S)) wish.sub(fwd);
        if (Gdx.input.isKeyPressed(Input.Keys.D)) wish.sub(right);
        if (Gdx.input.isKeyPressed(Input.Keys.A)) wish.add(right);
        // W and A together give length √2, so normalising keeps diagonal speed equal; a zero
        // vector is skipped because it cannot be normalised.
        if (wish.len2() > 0f) wish.nor();

        float speed = SPEED * (Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) ? SPRINT : 1f);
        Vector3 target = new Vector3(wish).scl(speed);

        // Each frame closes 18% of the gap; starting at rest toward 4.3, the first frame gives
        // 0.774.
        vel.x = MathUtils.lerp(vel.x, target.x, 0.18f);
        vel.z = MathUtils.lerp(vel.z, target.z, 0.18f);

        // Applied even when standing, so each frame the player sinks slightly, the Y collision
        // stops it, and onGround is set again.
        vel.y += GRAVITY * dt;

        if (onGround && Gdx.input.isKeyJustPressed(Input.Keys.SPACE)) {
            vel.y = JUMP;
            onGround = false;
        }

        moveAndCollide(dt);

        Vector3 forward = new Vector3(
            -MathUtils.sinDeg(yaw) * MathUtils.cosDeg(pitch),
            MathUtils.sinDeg(pitch),
            -MathUtils.cosDeg(yaw) * MathUtils.cosDeg(pitch)
        ).nor();

        cam.position.set(player.getX(), player.getY() + 0.7f, player.getZ());
        cam.direction.set(forward);
        cam.up.set(Vector3.Y);
        cam.update();

        player.yaw = yaw;
        player.pitch = pitch;

        // Send the movement to the server if anything changed
        if (player.getX() != oldPosition.x || player.getY() != oldPosition.y
                || player.getZ() != oldPosition.z || yaw != oldRot.x
                || pitch != oldRot.y || vel.x != player.velX || vel.y != player.velY
                || vel.z != player.velZ) {
            // vel is compared with the player's stored velocity from the previous frame, so a
            // change of velocity alone also triggers a send.
            GameSession.getInstance().execute(Services.PlayerMoveService.class, new ClientMovePacket(player.getId(), player.getX(), player.getY(), player.getZ(), yaw, pitch, vel.x, vel.y, vel.z));
        }

        player.velX = vel.x;
        player.velY = vel.y;
        player.velZ = vel.z;
    }

    /**
     * Moving X, then Y, then Z separately lets a blocked axis stop alone, so the player slides
     * along walls; each blocked axis has its velocity zeroed.
     */
    private void moveAndCollide(float dt) {
        Vector3 old = new Vector3(player.getX(), player.getY(), player.getZ());
        Vector3 delta = new Vector3(vel).scl(dt);

        player.setX(player.getX() + delta.x);
        if (intersectsAny(half)) {
            player.setX(pushOut(old.x, delta.x, Axis.X));
            vel.x = 0f;
        }

        player.setY(player.getY() + delta.y);
        // Taken before vel.y is zeroed, so hitting a ceiling stops the rise without setting
        // onGround.
        boolean falling = vel.y < 0f;
        if (intersectsAny(half)) {
            player.setY(pushOut(old.y, delta.y, Axis.Y));
            if (falling) onGround = true;
            vel.y = 0f;
        } else {
            onGround = false;
        }

        player.setZ(player.getZ() + delta.z);
        if (intersectsAny(half)) {
            player.setZ(pushOut(old.z, delta.z, Axis.Z));
            vel.z = 0f;
        }
    }

    enum Axis { X, Y, Z }

    /**
     * Scans the cells the moved box overlaps and returns a coordinate that puts the box face 0.001
     * off the first solid cell found. Moving +X into cell 5 gives 5 - 0.3 - 0.001 = 4.699, so the
     * box ends at 4.999.
     */
    private float pushOut(float oldCoord, float delta, Axis axis) {
        int minX = MathUtils.floor(player.getX() - half.x);
        int maxX = MathUtils.floor(player.getX() + half.x);
        int minY = MathUtils.floor(player.getY() - half.y);
        int maxY = MathUtils.floor(player.getY() + half.y);
        int minZ = MathUtils.floor(player.getZ() - half.z);
        int maxZ = MathUtils.floor(player.getZ() + half.z);

        if (axis == Axis.X) {
            if (delta > 0) {
                for (int y=minY; y<=maxY; y++)
                    for (int z=minZ; z<=maxZ; z++)
                        for (int x=minX; x<=maxX; x++)
                            if (world.isSolid(x,y,z))
                                return x - half.x - 0.001f;
            } else {
                for (int y=minY; y<=maxY; y++)
                    for (int z=minZ; z<=maxZ; z++)
                        for (int x=minX; x<=maxX; x++)
                            if (world.isSolid(x,y,z))
                                return x+1 + half.x + 0.001f;
            }
        } else if (axis == Axis.Y) {
            if (delta > 0) {
                for (int x=minX; x<=maxX; x++)
                    for (int z=minZ; z<=maxZ; z++)
                        for (int y=minY; y<=maxY; y++)
                            if (world.isSolid(x,y,z))
                                return y - half.y - 0.001f;
            } else {
                // Falling, the highest solid cell is the nearest, so the scan runs down from the
                // top.
                for (int y=maxY; y>=minY; y--)
                    for (int x=minX; x<=maxX; x++)
                        for (int z=minZ; z<=maxZ; z++)
                            if (world.isSolid(x,y,z))
                                return y+1 + half.y + 0.001f;
            }
        } else {
            if (delta > 0) {
                for (int x=minX; x<=maxX; x++)
                    for (int y=minY; y<=maxY; y++)
                        for (int z=minZ; z<=maxZ; z++)
                            if (world.isSolid(x,y,z))
                                return z - half.z - 0.001f;
            } else {
                for (int x=minX; x<=maxX; x++)
                    for (int y=minY; y<=maxY; y++)
                        for (int z=minZ; z<=maxZ; z++)
                            if (world.isSolid(x,y,z))
                                return z+1 + half.z + 0.001f;
            }
        }
        // With no solid cell found, the coordinate returns to its value before the move.
        return oldCoord;
    }

    /**
     * Covers cells from floor(pos - h) to floor(pos + h) inclusive: x 2.5 checks only cell 2,
     * while x 2.8 checks 2 and 3. A face exactly on an integer would also count the next cell,
     * which the 0.001 gap in pushOut avoids.
     */
    private boolean intersectsAny(Vector3 h) {
        int minX = MathUtils.floor(player.getX() - h.x);
        int maxX = MathUtils.floor(player.getX() + h.x);
        int minY = MathUtils.floor(player.getY() - h.y);
        int maxY = MathUtils.floor(player.getY() + h.y);
        int minZ = MathUtils.floor(player.getZ() - h.z);
        int maxZ = MathUtils.floor(player.getZ() + h.z);

        for (int x=minX; x<=maxX; x++)
            for (int y=minY; y<=maxY; y++)
                for (int z=minZ; z<=maxZ; z++)
                    if (world.isSolid(x,y,z))
                        return true;
        return false;
    }
}
