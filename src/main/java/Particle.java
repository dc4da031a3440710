/*
 * Models one spinning particle whose starting state comes from a Random seeded with seed plus
 * index, so the same arguments rebuild the same particle. update turns it each step, and render
 * draws it at a vertical offset, rotated about Y, using the scaled secondary figure when flagged.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Random;

public final class Particle {

    public Random random;
    public float angle;
    public float spin;
    public float offsetY;
    public boolean enabledFlag;
    public boolean secondaryFlag;

    public Particle(int index, int seed, float minSpin, float maxSpin, float hiddenChance, float offsetStep, float secondaryChance, boolean hidden) {
        if (minSpin > maxSpin) {
            float temp = maxSpin;
            maxSpin = minSpin;
            minSpin = temp;
        }

        random = new Random(seed + index);
        angle = random.nextInt(360);

        int range = (int) (maxSpin - minSpin);
        if (range != 0) {
            // Truncated range: minSpin 1.5, maxSpin 3 gives range 1 and spin 1.5. Equal or close
            // bounds leave spin 0.
            spin = minSpin + random.nextInt(range);
        }

        // Randomly flip spin
        if (random.nextInt(100) > 50) {
            spin *= -1.0f;
        }

        // hiddenChance is the share left hidden: 0.3 enables on draws of at least 0.3. The draw
        // still happens when hidden, keeping the sequence fixed.
        enabledFlag = (random.nextInt(100) / 100.0f) >= hiddenChance;
        if (hidden) {
            enabledFlag = false;
        }

        // Index 0 gives -offsetStep, index 1 gives zero, and index 2 gives +offsetStep.
        offsetY = (index * offsetStep) - offsetStep;

        secondaryFlag = (random.nextInt(100) / 100.0f) >= secondaryChance;
    }

    public final void update() {
        if (enabledFlag) {
            angle += spin;
            // Float % keeps the sign of the dividend, so 350 plus 15 wraps to 5, while negative
            // spin ends up in (-360, 0].
            angle %= 360.0f;
        }
    }

    public final void render(Graphics3D g3d, Figure primaryFigure, Figure secondaryFigure, 
            float baseOffset, FigureLayout layout, AffineTrans transform, Effect3D effect) {
        if (enabledFlag) {
            AffineTrans localTransform = new AffineTrans(transform);
            SceneRenderer.translate(localTransform, 0.0f, offsetY - baseOffset, 0.0f);
            
            // Because the multiplications run translate, rotate, then scale, each vertex is scaled
            // first, then turned, then offset.
            AffineTrans rotation = new AffineTrans();
            rotation.setRotationY(SceneRenderer.degreesToFixed(angle));
            localTransform.mul(rotation);

            Figure modelToRender = primaryFigure;
            if (secondaryFlag && secondaryFigure != null) {
                modelToRender = secondaryFigure;
                localTransform.mul(SceneRenderer.scaleTransform(1.1f, 0.7f, 1.1f));
            }
            
            // Overwrites the transform on the shared layout on every call, so it has to be set
            // right before renderFigure.
            layout.setAffineTrans(localTransform);
            g3d.renderFigure(modelToRender, 0, 0, layout, effect);
        }
    }
}
