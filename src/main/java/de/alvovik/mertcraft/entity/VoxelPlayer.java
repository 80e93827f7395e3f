/*
 * Builds a blocky character from a 64×64-pixel skin and animates it each frame. Each body part
 * gets its own node and mesh, and every part hangs directly under a Root node. The constructor
 * loads the skin, builds the model and looks up the part nodes by id, so those ids must match the
 * ones set in buildRiggedModel. update places the rig in the world, swings the limbs from
 * horizontal speed, eases the body toward the direction of movement and aims the head. It then
 * advances the nested attack swing and recomputes the node transforms, which render then draws.
 */
package de.alvovik.mertcraft.entity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import lombok.Getter;

public class VoxelPlayer {
    // === Node-Hierarchie ===
    private final Model model;
    /**
     * The one instance that update animates and render draws; getRightArmCopy builds separate
     * instances from the same model.
     */
    private final ModelInstance instance;
    private final Texture skin;

    /**
     * Rotations written to these nodes only take effect after instance.calculateTransforms().
     * Every part is a direct child of Root, so only Root's rotation moves the whole figure.
     */
    private final Node nRoot, nBody, nHead, nArmR, nArmL, nLegR, nLegL;

    // Animation/State
    private float walkT = 0f;
    /**
     * Kept across frames in degrees and only changed while moving faster than 0.05, so a standing
     * player keeps its last facing.
     */
    private float bodyYawDeg = 0f; // langsames, realistisches Folgen

    // Mesh-Bau
    private final Vector3 p1 = new Vector3();
    /**
     * Scratch vectors shared by every face addBoxLocal emits, so building a box allocates no
     * vectors per face.
     */
    private final Vector3 p2 = new Vector3();
    private final Vector3 p3 = new Vector3();
    private final Vector3 p4 = new Vector3();
    private final Vector3 tmpN = new Vector3();

    public VoxelPlayer(String skinPath) {
        // Nearest filtering keeps the pixel-art texels sharp, and ClampToEdge stops edge texels
        // sampling the opposite border.
        this.skin = new Texture(Gdx.files.internal(skinPath));
        skin.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        skin.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

        // The skin must already be loaded here because the material built inside takes it as its
        // diffuse texture.
        this.model = buildRiggedModel();
        this.instance = new ModelInstance(model);

        nRoot = instance.getNode("Root", true);
        nBody = instance.getNode("Body", true);
        nHead = instance.getNode("Head", true);
        nArmR = instance.getNode("ArmR", true);
        nArmL = instance.getNode("ArmL", true);
        nLegR = instance.getNode("LegR", true);
        nLegL = instance.getNode("LegL", true);
        // The swing captures ArmR's current rotation as its rest pose; buildRiggedModel sets no
        // rotations, so this is identity.
        this.armSwing = new VoxelArmSwing(nArmR);
    }

    public ModelInstance getRightArmCopy() {
        // The copy has its own nodes, so hiding parts here leaves the main instance untouched.
        // update never animates it, so the arm stays in rest pose and keeps its 6/16, 24/16 offset
        // from the copy's origin.
        ModelInstance copy = new ModelInstance(model);
        // Alle ausblenden ...
        for (Node n : copy.nodes) enableSubtree(n, false);
        // ... nur den Subtree 'ArmR' anzeigen:
        Node arm = copy.getNode("ArmR", true);
        enableSubtree(arm, true);
        return copy;
    }

    private void enableSubtree(Node n, boolean enabled) {
        // Recursively toggles the parts of n and of every descendant.
        for (NodePart p : n.parts) p.enabled = enabled;
        for (Node c : n.getChildren()) enableSubtree(c, enabled);
    }

    /** Mit Position & Blickrichtung aufrufen. vel ist Weltsimulationsgeschwindigkeit. */
    public void update(Vector3 pos, Vector3 vel, float camYawDeg, float camPitchDeg, float dt) {
        // Welt-Position setzen (der ganze Rig wird über Root transformiert)
        instance.transform.setToTranslation(pos);

        // --- Bewegungsstatus ---
        float speed = (float) Math.sqrt(vel.x*vel.x + vel.z*vel.z);
        // walkT grows 2.5 radians per second while moving, so one full stride cycle of 2π takes
        // about 2.5 s.
        float freq = 2.5f; // "Lauf-Takt"
        // Only x and z count, so falling or jumping does not animate the legs. When standing, the
        // phase freezes and both amplitudes below drop to zero, snapping the limbs straight.
        if (speed > 0.02f) walkT += freq * dt;

        // The amplitudes are in radians and switch fully on or off rather than scaling with speed:
        // 0.6 is about 34°, 0.45 about 26°.
        float legSwingAmp = 0.6f * (speed > 0.02f ? 1f : 0f);
        float armSwingAmp = 0.45f * (speed > 0.02f ? 1f : 0f);

        // The legs run half a cycle apart, and each arm moves with the opposite leg. At walkT =
        // π/2: legR 0.6, legL −0.6, armR −0.45, armL 0.45.
        float legR = MathUtils.sin(walkT) * legSwingAmp;
        float legL = MathUtils.sin(walkT + MathUtils.PI) * legSwingAmp;
        float armR = MathUtils.sin(walkT + MathUtils.PI) * armSwingAmp;
        float armL = MathUtils.sin(walkT) * armSwingAmp;

        // --- Body langsam zur Laufrichtung drehen
        if (speed > 0.05f) {
            // atan2(x, z) measures yaw from +Z toward +X: a velocity of (0,0,1) gives 0°, and
            // (1,0,0) gives 90°. Between speeds 0.02 and 0.05 the limbs swing but the body does
            // not turn.
            float targetYaw = MathUtils.atan2(vel.x, vel.z) * MathUtils.radiansToDegrees;
            // langsame Annäherung: fester Faktor pro Frame
            bodyYawDeg = MathUtils.lerpAngleDeg(bodyYawDeg, targetYaw, 0.18f);
        }

        // --- Nodes animieren
        // Root folgt der Körperdrehung:
        setRotY(nRoot, bodyYawDeg);

        // Beine/Arme: X-Achse schwingen
        setRotX(nLegR, legR * MathUtils.radiansToDegrees);
        // Swing values are converted to degrees because setFromAxis takes degrees, and each call
        // replaces the node's whole rotation.
        setRotX(nLegL, legL * MathUtils.radiansToDegrees);
        setRotX(nArmR, armR * MathUtils.radiansToDegrees);
        setRotX(nArmL, armL * MathUtils.radiansToDegrees);

        // Head: schaut in Kamerarichtung, aber lokal relativ zum Body:
        float headYawLocal = wrapDeg(camYawDeg - bodyYawDeg) + 180f;
        // The head's yaw is camera yaw relative to the body, wrapped and then shifted by 180; for
        // example, camera 30° and body 10° give 200°. Only pitch is limited, negated and then
        // clamped: a camera pitch of 60 becomes −35.
        float headPitchLocal = clamp(-camPitchDeg, -35f, 50f);
        setRotYX(nHead, headYawLocal, headPitchLocal); // Yaw dann Pitch

        // ====== Arm-Swing aktualisieren ======
        armSwing.update(dt);

        // Must run after every rotation above and after the arm swing, or render would draw with
        // stale node matrices.
        instance.calculateTransforms();
    }

    /** In deinem render(...): camera/env/model wie gewohnt. */
    public void render(ModelBatch batch, Environment env) {
        // Draws whatever pose the last update computed.
        batch.render(instance, env);
    }

    public void dispose() {
        // The model also frees the part meshes it was told to manage. The texture is freed
        // separately. Copies from getRightArmCopy use this model's meshes.
        if (model != null) model.dispose();
        if (skin != null) skin.dispose();
    }

    // === Helpers ===

    static float clamp(float v, float lo, float hi) {
        // If lo exceeds hi, the result is lo.
        return Math.max(lo, Math.min(hi, v));
    }
    static float wrapDeg(float a) {
        // Java's % keeps the sign of the dividend, so negative remainders get 360 added. For
        // example, −190 → −10 → 350 → 170, and 190 → 10 → −170. The result lies in [−180, 180).
        a = (a + 180f) % 360f;
        if (a < 0f) a += 360f;
        return a - 180f;
    }
    /** kürzester Winkelunterschied in Grad [-180..180) */
    static float deltaAngleDeg(float from, float to) { return wrapDeg(to - from); }
    /** lineare Interp mit Wrap */
    static float lerpAngleDeg(float from, float to, float alpha) {
        // The result is not wrapped again: from 170 toward −170 with alpha 0.5 gives 180.
        return from + deltaAngleDeg(from, to) * alpha;
    }

    /**
     * Each call overwrites the rotation rather than composing with it.
     */
    private void setRotX(Node n, float deg) { n.rotation.setFromAxis(Vector3.X, deg); }
    private void setRotY(Node n, float deg) { n.rotation.setFromAxis(Vector3.Y, deg); }
    private void setRotYX(Node n, float yawDeg, float pitchDeg) {
        // The product is pitch × yaw, so a vertex is turned by yaw first and then pitched about
        // the parent's fixed X axis. A new quaternion is allocated on every call.
        n.rotation.idt()
                .setFromAxis(Vector3.Y, yawDeg)
                .mulLeft(new Quaternion().setFromAxis(Vector3.X, pitchDeg));
    }

    // --- Mesh bauen ---

    private static class UV { float u0,v0,u1,v1; UV(float u0,float v0,float u1,float v1){this.u0=u0;this.v0=v0;this.u1=u1;this.v1=v1;} }

    /**
     * Converts a pixel rectangle of a 64-pixel skin into texture coordinates, inset by half a
     * texel so neighbouring regions do not bleed in. For example, uv(8,0,8,8) gives u
     * 8.5/64…15.5/64 and v 0.5/64…7.5/64. The real texture size is not read.
     */
    private static UV uv(int x, int y, int w, int h) {
        float pad = 0.5f;
        float u0 = (x + pad) / 64f;
        float u1 = (x + w - pad) / 64f;
        float v0 = (y + pad) / 64f;
        float v1 = (y + h - pad) / 64f;
        return new UV(u0, v0, u1, v1);
    }

    private void rectUV(MeshBuilder b, Vector3 p1, Vector3 p2, Vector3 p3, Vector3 p4, Vector3 n, UV uv) {
        // The range applies to the next rect call, so it has to come first. v is passed as v1 then
        // v0, which reverses the vertical order held in the UV.
        b.setUVRange(uv.u0, uv.v1, uv.u1, uv.v0);
        b.rect(p1, p2, p3, p4, n);
    }

    /**
     * Emits six quads around a box in node-local coordinates, each with an outward normal and its
     * own skin region. North is −Z, south +Z, west −X and east +X. Callers pass front, back, left
     * and right in that order.
     */
    private void addBoxLocal(MeshBuilder b, float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                             UV top, UV bottom, UV north, UV south, UV west, UV east) {

        // +X (east)
        tmpN.set(1,0,0);
        p1.set(maxX,maxY,minZ); p2.set(maxX,maxY,maxZ); p3.set(maxX,minY,maxZ); p4.set(maxX,minY,minZ);
        rectUV(b, p1,p2,p3,p4, tmpN, east);
        // -X (west)
        tmpN.set(-1,0,0);
        p1.set(minX,maxY,maxZ); p2.set(minX,maxY,minZ); p3.set(minX,minY,minZ); p4.set(minX,minY,maxZ);
        rectUV(b, p1,p2,p3,p4, tmpN, west);
        // +Y (top)
        tmpN.set(0,1,0);
        // rect reads the scratch corners during the call, so each face's corners must be set right
        // before its rectUV.
        p1.set(minX,maxY,maxZ); p2.set(maxX,maxY,maxZ); p3.set(maxX,maxY,minZ); p4.set(minX,maxY,minZ);
        rectUV(b, p1,p2,p3,p4, tmpN, top);
        // -Y (bottom)
        tmpN.set(0,-1,0);
        p1.set(minX,minY,minZ); p2.set(maxX,minY,minZ); p3.set(maxX,minY,maxZ); p4.set(minX,minY,maxZ);
        rectUV(b, p1,p2,p3,p4, tmpN, bottom);
        // +Z (south)
        tmpN.set(0,0,1);
        p1.set(maxX,maxY,maxZ); p2.set(minX,maxY,maxZ); p3.set(minX,minY,maxZ); p4.set(maxX,minY,maxZ);
        rectUV(b, p1,p2,p3,p4, tmpN, south);
        // -Z (north)
        tmpN.set(0,0,-1);
        p1.set(minX,maxY,minZ); p2.set(maxX,maxY,minZ); p3.set(maxX,minY,minZ); p4.set(minX,minY,minZ);
        rectUV(b, p1,p2,p3,p4, tmpN, north);
    }

    private MeshBuilder beginMesh() {
        MeshBuilder b = new MeshBuilder();
        // Position, normal and UV per vertex match the lit, textured material. Each part gets its
        // own builder and mesh.
        b.begin(VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal | VertexAttributes.Usage.TextureCoordinates,
                GL20.GL_TRIANGLES);
        return b;
    }

    private Model buildRiggedModel() {
        // S is one skin pixel in world units, so the 32-pixel figure (legs 12, body 12, head 8)
        // stands 2 units tall.
        final float S = 1f / 16f;

        // Face culling is off, so both sides of every quad are drawn.
        Material mat = new Material(
                TextureAttribute.createDiffuse(skin),
                IntAttribute.createCullFace(GL20.GL_NONE)
        );

        Model m = new Model();
        m.materials.add(mat);

        // Root
        Node root = new Node(); root.id = "Root"; m.nodes.add(root);

        // Helper: jeweils 1 NODE + 1 MESH + 1 PART
        java.util.function.Function<Mesh, MeshPart> mkPart = mesh -> {
            // Each part spans the whole index range of its mesh, from offset 0 over
            // getNumIndices() indices.
            MeshPart p = new MeshPart();
            p.id = "part";
            p.mesh = mesh;
            p.offset = 0;
            p.size = mesh.getNumIndices();
            p.primitiveType = GL20.GL_TRIANGLES;
            return p;
        };

        // ===== Body (Kind oberhalb von Root) =====
        {
            MeshBuilder b = beginMesh();
            UV top = uv(20,16,8,4),   bottom = uv(28,16,8,4);
            UV front = uv(32,20,8,12), back = uv(20,20,8,12), left = uv(28,20,4,12), right = uv(16,20,4,12);
            // The body box rises 12 px from its node origin, which sits 12 px up, so it fills
            // 12…24 px just above the legs.
            addBoxLocal(b, -4*S, 0*S, -2*S, 4*S, 12*S, 2*S, top, bottom, front, back, left, right);
            Mesh mesh = b.end(); m.meshes.add(mesh);

            Node n = new Node(); n.id = "Body";
            n.translation.set(0, 12*S, 0);
            NodePart part = new NodePart();
            part.meshPart = mkPart.apply(mesh);
            part.material = mat;
            n.parts.add(part);
            root.addChild(n);
        }

        // ===== Head (Kind) =====
        {
            MeshBuilder b = beginMesh();
            UV top = uv(8,0,8,8),     bottom = uv(16,0,8,8);
            UV front = uv(24,8,8,8),  back = uv(8,8,8,8),   left = uv(16,8,8,8),  right = uv(0,8,8,8);
            // An 8-pixel cube whose node origin sits at 24 px, so it fills 24…32 px on top of the
            // body.
            addBoxLocal(b, -4*S, 0*S, -4*S, 4*S, 8*S, 4*S, top, bottom, front, back, left, right);
            Mesh mesh = b.end(); m.meshes.add(mesh);

            Node n = new Node(); n.id = "Head";
            n.translation.set(0, 24*S, 0);
            NodePart part = new NodePart();
            part.meshPart = mkPart.apply(mesh);
            part.material = mat;
            n.parts.add(part);
            root.addChild(n);
        }

        // ===== ArmR (Kind) =====
        {
            MeshBuilder b = beginMesh();
            UV top = uv(44,16,4,4),   bottom = uv(48,16,4,4);
            UV front = uv(52,20,4,12), back = uv(44,20,4,12), left = uv(48,20,4,12), right = uv(40,20,4,12);
            // The box hangs down from its node origin, so that origin acts as the shoulder pivot
            // for the X swing. At x = ±6 px it sits just beside the body's 4-pixel half-width.
            addBoxLocal(b, -2*S, -12*S, -2*S, 2*S, 0*S, 2*S, top, bottom, front, back, left, right);
            Mesh mesh = b.end(); m.meshes.add(mesh);

            Node n = new Node(); n.id = "ArmR";
            n.translation.set(6*S, 24*S, 0);
            NodePart part = new NodePart();
            part.meshPart = mkPart.apply(mesh);
            part.material = mat;
            n.parts.add(part);
            root.addChild(n);
        }

        // ===== ArmL (Kind) =====
        {
            MeshBuilder b = beginMesh();
            UV top = uv(44,16,4,4),   bottom = uv(48,16,4,4);
            // The left arm uses the same skin regions as the right one.
            UV front = uv(52,20,4,12), back = uv(44,20,4,12), left = uv(48,20,4,12), right = uv(40,20,4,12);
            addBoxLocal(b, -2*S, -12*S, -2*S, 2*S, 0*S, 2*S, top, bottom, front, back, left, right);
            Mesh mesh = b.end(); m.meshes.add(mesh);

            Node n = new Node(); n.id = "ArmL";
            n.translation.set(-6*S, 24*S, 0);
            NodePart part = new NodePart();
            part.meshPart = mkPart.apply(mesh);
            part.material = mat;
            n.parts.add(part);
            root.addChild(n);
        }

        // ===== LegR (Kind) =====
        {
            MeshBuilder b = beginMesh();
            UV top = uv(4,16,4,4),    bottom = uv(8,16,4,4);
            UV front = uv(12,20,4,12), back = uv(4,20,4,12),  left = uv(8,20,4,12),  right = uv(0,20,4,12);
            // The leg hangs from a hip pivot at 12 px, offset 2 px sideways, so the two legs touch
            // at x = 0.
            addBoxLocal(b, -2*S, -12*S, -2*S, 2*S, 0*S, 2*S, top, bottom, front, back, left, right);
            Mesh mesh = b.end(); m.meshes.add(mesh);

            Node n = new Node(); n.id = "LegR";
            n.translation.set(-2*S, 12*S, 0);
            NodePart part = new NodePart();
            part.meshPart = mkPart.apply(mesh);
            part.material = mat;
            n.parts.add(part);
            root.addChild(n);
        }

        // ===== LegL (Kind) =====
        {
            MeshBuilder b = beginMesh();
            UV top = uv(4,16,4,4),    bottom = uv(8,16,4,4);
            // The left leg uses the same skin regions as the right one.
            UV front = uv(12,20,4,12), back = uv(4,20,4,12),  left = uv(8,20,4,12),  right = uv(0,20,4,12);
            addBoxLocal(b, -2*S, -12*S, -2*S, 2*S, 0*S, 2*S, top, bottom, front, back, left, right);
            Mesh mesh = b.end(); m.meshes.add(mesh);

            Node n = new Node(); n.id = "LegL";
            n.translation.set(2*S, 12*S, 0);
            NodePart part = new NodePart();
            part.meshPart = mkPart.apply(mesh);
            part.material = mat;
            n.parts.add(part);
            root.addChild(n);
        }

        // Besitzlogik: das Model übernimmt die Meshes und gibt sie bei dispose() frei
        for (Mesh mesh : m.meshes) m.manageDisposable(mesh);
        // Root's five children are independent, so rotating one part never moves another.
        return m;
    }


    // === Attack Swing

    @Getter
    private final VoxelArmSwing armSwing;

    /**
     * A one-shot attack swing on a single node: start arms it, and update must be called every
     * frame to advance it, fire the impact callback and write the node's rotation.
     */
    public static class VoxelArmSwing {
        private final Node armR;
        /**
         * Captured once at construction; every swing pose is built relative to it and restored
         * when the swing ends.
         */
        private final Quaternion bindRot = new Quaternion();     // Ruhe-Rotation (inkl. evtl. Rig-Offsets)
        private final Quaternion tmp = new Quaternion();

        // State
        @Getter
        private boolean playing = false;
        /**
         * May run past 1 on the last frame; update clamps its working copy.
         */
        private float t = 0f;            // Fortschritt 0..1
        private float duration = 0.35f;  // Länge der Attacke (Sekunden)
        private float impactAt = 0.45f;  // Zeit (0..1) für den Treffer
        private boolean impactFired = false;
        private Runnable onImpact = null;

        // Konfiguration der Bewegung (Degrees). Beispiel: Swing von oben nach vorne + leicht nach innen
        private float swingPitch = -60f;  // X: nach vorne unten
        private float swingYaw   = +15f;  // Y: leicht einwärts
        private float swingRoll  = +10f;  // Z: leichter Dreh

        // Optional: kleine Bind-Offsets falls dein Rig nicht perfekt sitzt
        private float bindYawOffsetDeg   = 0f;
        private float bindPitchOffsetDeg = 0f;
        private float bindRollOffsetDeg  = 0f;

        public VoxelArmSwing(Node armR) {
            this.armR = armR;
            // Speichere die initiale Bind-Rotation
            bindRot.set(armR.rotation);
        }

        /** Startet eine Schlag-Animation. onImpact wird genau einmal feuern. */
        public void start(Runnable onImpact) {
            // A start during a running swing is ignored, including its callback.
            if (playing) return;
            this.onImpact = onImpact;
            this.t = 0f;
            this.impactFired = false;
            this.playing = true;
        }

        /** Jede Frame mit dt aufrufen. */
        public void update(float dt) {
            if (!playing) return;

            // With 0.35 s and dt = 1/60, t gains about 0.048 per frame, so a swing lasts about 21
            // frames.
            t += dt / duration;
            float u = Math.min(t, 1f);
            float k;
            // k rises 0→1 with an ease-out over the first half and falls back 1→0 with a mirrored
            // ease-in, reaching exactly 0 at u = 1.
            if (u <= 0.5f) {
                k = easeOutSine(u * 2f); // hin (0..1)
            } else {
                k = 1f - easeInSine((u - 0.5f) * 2f); // her (1..0)
            }

            // Impact feuern (z.B. Mitte der Animation)
            if (!impactFired && u >= impactAt) {
                // Fires once per start, on the first frame with u ≥ impactAt, before that frame's
                // rotation is written. A large dt can postpone it to the final frame. At the
                // default 0.45, k is already about 0.99.
                impactFired = true;
                if (onImpact != null) onImpact.run();
            }

            // Aktuelle Swing-Rotation bestimmen
            // Wir starten mit Offsets (Rig-bind) und addieren den Schwung basierend auf k (0..1)
            float pitch = bindPitchOffsetDeg + swingPitch * k;
            float yaw   = bindYawOffsetDeg   + swingYaw   * k;
            float roll  = bindRollOffsetDeg  + swingRoll  * k;

            // erst Yaw (Y), dann Pitch (X), dann Roll (Z)
            Quaternion q = buildOffset(yaw, pitch, roll);

            // Animations-Offset q links an bindRot (Ruhelage) multiplizieren:
            armR.rotation.set(bindRot).mulLeft(q);

            // The rest pose is restored without the bind offsets and playing is cleared, so the
            // next start is accepted. During a swing this rotation replaces the walk swing that
            // VoxelPlayer.update set just before.
            if (u >= 1f) {
                // sauber zurück zur Ruhelage
                armR.rotation.set(bindRot);
                playing = false;
            }
        }

        /** Optional: Timing/Look feinjustieren */
        public void setDuration(float seconds)   { this.duration = Math.max(0.1f, seconds); }
        /**
         * The 0.1 s floor keeps dt / duration bounded. Because u always reaches 1, a clamped
         * impactAt is always reached.
         */
        public void setImpactAt(float at01)      { this.impactAt = MathUtils.clamp(at01, 0f, 1f); }
        /**
         * New values take effect on the next update, even in the middle of a swing.
         */
        public void setSwingAngles(float pitchX, float yawY, float rollZ) {
            this.swingPitch = pitchX; this.swingYaw = yawY; this.swingRoll = rollZ;
        }
        public void setBindOffsets(float yaw, float pitch, float roll) {
            this.bindYawOffsetDeg = yaw; this.bindPitchOffsetDeg = pitch; this.bindRollOffsetDeg = roll;
        }

        // --- Helper ---

        private static float easeOutSine(float x) {
            // sin(xπ/2) maps 0→0 and 1→1, rising fastest at the start.
            return (float)Math.sin((x * MathUtils.PI) * 0.5);
        }
        private static float easeInSine(float x) {
            // 1 − cos(xπ/2) maps 0→0 and 1→1, rising slowest at the start.
            return 1f - (float)Math.cos((x * MathUtils.PI) * 0.5);
        }


        private Quaternion buildOffset(float yawDeg, float pitchDeg, float rollDeg) {
            // Returns the shared tmp, so callers must use it before the next call. The product is
            // roll × pitch × yaw, so yaw turns a vertex first, then pitch, then roll.
            tmp.idt()
                    .setFromAxis(Vector3.Y, yawDeg)
                    .mulLeft(new Quaternion().setFromAxis(Vector3.X, pitchDeg))
                    .mulLeft(new Quaternion().setFromAxis(Vector3.Z, rollDeg));
            return tmp;
        }
    }

}
