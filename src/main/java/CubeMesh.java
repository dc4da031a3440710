/*
 * Builds a textured block for Micro3D rendering. The constructor scales 16 vertices from a stage's
 * base coordinates plus offsets, and expandVertices unrolls them into 12 triangles. computeNormals
 * then derives one normal per triangle from that list, and render passes both arrays to
 * renderPrimitives.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class CubeMesh {
    /**
     * Static, so the bit 0 set by each constructor stays on for every mesh rendered afterwards.
     */
    public static int primitiveAttributes = 50344448;
    public float height;
    public StageData model;
    public int[] vertices;
    public int[] normals;

    /**
     * Even vertices read topOffsets one vertex ahead (index + 3), and odd ones read bottomOffsets
     * at the same index, so both arrays and baseVertices need at least 48 entries.
     */
    public CubeMesh(StageData stageData, int[] topOffsets, int[] bottomOffsets, float sx, float sy, float sz) {
        int vi;
        model = stageData;
        this.height = stageData.stageHeight * sy;
        int[] coords = new int[48];
        primitiveAttributes |= 1;
        for (int i = 0; i < 16; i++) {
            vi = i * 3;
            int vi1 = vi + 1;
            int vi2 = vi + 2;
            if ((i & 1) == 1) {
                // the y coordinate of odd vertices is left unscaled
                coords[vi] = (int) ((stageData.baseVertices[vi] + bottomOffsets[vi]) * sx);
                coords[vi1] = stageData.baseVertices[vi1] + bottomOffsets[vi1];
                coords[vi2] = (int) (sz * (stageData.baseVertices[vi2] + bottomOffsets[vi2]));
            } else {
                coords[vi] = (int) ((stageData.baseVertices[vi] + topOffsets[vi + 3]) * sx);
                coords[vi1] = (int) ((stageData.baseVertices[vi1] + topOffsets[vi1 + 3]) * sy);
                coords[vi2] = (int) ((stageData.baseVertices[vi2] + topOffsets[vi2 + 3]) * sz);
            }
        }
        this.vertices = expandVertices(coords, 3);
        computeNormals();
        Scene.updateTick();
    }

    private void computeNormals() {
        this.normals = new int[36];
        for (int i = 0; i < 12; i++) {
            int vi = i * 9;
            float vx = vertices[vi];
            float vy = vertices[vi+1];
            float vz = vertices[vi+2];

            float ex = vertices[vi+3] - vx;
            float ey = vertices[vi+4] - vy;
            float ez = vertices[vi+5] - vz;

            float fx = vertices[vi+6] - vx;
            float fy = vertices[vi+7] - vy;
            float fz = vertices[vi+8] - vz;

            // The normal is the cross product of the two edges from the first vertex. Operand
            // order flips on odd triangles, whose shared vertices come reversed, and flips again
            // for triangles 6 to 11.
            boolean mirror = (i & 1) != 0;
            if (i >= 6) {
                mirror = !mirror;
            }

            float nx, ny, nz;
            if (mirror) {
                nx = ey * fz - fy * ez;
                ny = ez * fx - fz * ex;
                nz = ex * fy - fx * ey;
            } else {
                nx = fy * ez - ey * fz;
                ny = fz * ex - ez * fx;
                nz = fx * ey - ex * fy;
            }

            float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A near-zero-area triangle keeps len 1, so its tiny components truncate to a zero
            // normal.
            if (len <= 0.0001f) {
                len = 1.0f;
            }

            // Example: a raw normal (0, 0, 2) gets scale 2047.5 and is stored as (0, 0, 4095).
            float scale = 4095.0f / len;
            nx *= scale;
            ny *= scale;
            nz *= scale;

            this.normals[(i * 3) + 0] = (int)nx;
            this.normals[(i * 3) + 1] = (int)ny;
            this.normals[(i * 3) + 2] = (int)nz;
        }
    }

    /**
     * Triangle i copies 9 ints starting at vertex i, so triangle 1 is vertices 1, 2, 3. Triangles
     * 6 to 11 start at the second half, so triangle 6 is vertices 8, 9, 10. The fixed loop counts
     * fit only stride 3 with 16 source vertices.
     */
    public static int[] expandVertices(int[] src, int stride) {
        int half = src.length / 2;
        int[] out = new int[36 * stride];
        int dstIdx = 0;
        int row = stride * 3;

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < row; j++) {
                out[dstIdx + j] = src[(i * stride) + j];
            }
            dstIdx += row;
        }

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < row; j++) {
                out[dstIdx + j] = src[(i * stride) + j + half];
            }
            dstIdx += row;
        }

        return out;
    }

    /**
     * Passes the stage's floorVertices in the texture-coordinate slot and
     * AnimatedModel.defaultIndices in the color slot.
     */
    public final void render(Graphics3D g3d, FigureLayout transform, Effect3D effect) {
        g3d.renderPrimitives(this.model.texture, 0, 0, transform, effect, primitiveAttributes, 12, this.vertices, this.normals, this.model.floorVertices, AnimatedModel.defaultIndices);
    }

}
