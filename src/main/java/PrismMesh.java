/*
 * Builds an 8-triangle textured mesh for Micro3D from a level's 12 base vertices plus top and
 * bottom offsets scaled per axis. expandVertices unrolls the vertices into a triangle list,
 * computeNormals gives each triangle one normal from that list, and render draws both.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class PrismMesh {
    public static int primitiveAttributes = 50344448;
    public float height;
    public LevelData model;
    public int[] vertices;
    public int[] normals;

    /**
     * Both offset arrays and levelData.vertices need at least 36 entries: even vertices read the
     * top layer one vertex ahead, and odd vertices read the bottom layer at the same index. All
     * three axes are scaled for every vertex.
     */
    public PrismMesh(LevelData levelData, int[] vertexOffsetTopLayer, int[] vertexOffsetBottomLayer, float sx, float sy, float sz) {
        this.model = levelData;
        this.height = levelData.wallHeight * sy;
        int[] coords = new int[36];
        primitiveAttributes |= 1;
        for (int i = 0; i < 12; i++) {
            int vi = i * 3;
            int vi1 = vi + 1;
            int vi2 = vi + 2;
            if ((i & 1) == 1) {
                coords[vi] = (int) ((levelData.vertices[vi] + vertexOffsetBottomLayer[vi]) * sx);
                coords[vi1] = (int) ((levelData.vertices[vi1] + vertexOffsetBottomLayer[vi1]) * sy);
                coords[vi2] = (int) (sz * (levelData.vertices[vi2] + vertexOffsetBottomLayer[vi2]));
            } else {
                coords[vi] = (int) ((levelData.vertices[vi] + vertexOffsetTopLayer[vi + 3]) * sx);
                coords[vi1] = (int) ((levelData.vertices[vi1] + vertexOffsetTopLayer[vi1 + 3]) * sy);
                coords[vi2] = (int) ((levelData.vertices[vi2] + vertexOffsetTopLayer[vi2 + 3]) * sz);
            }
        }
        this.vertices = expandVertices(coords, 3);
        computeNormals();
        Scene.updateTick();
    }

    private void computeNormals() {
        this.normals = new int[24];
        for (int i = 0; i < 8; i++) {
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

            // Each normal is the cross product of the triangle's two edges from its first vertex.
            // Operand order is swapped on odd triangles, and the rule is inverted from triangle 4
            // on.
            boolean mirror = (i & 1) != 0;
            if (i >= 4) {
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
            // Degenerate triangles keep a divisor of 1 so nothing divides by zero; their
            // components then truncate to 0.
            if (len <= 0.0001f) {
                len = 1.0f;
            }

            // Example: raw normal (3, 4, 0) has length 5 and scale 819, giving (2457, 3276, 0).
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
     * Only stride 3 fits the fixed loops: 24 * 3 = 72 ints hold 8 triangles of 9. Triangles 0 to 3
     * come from vertices 0 to 5 and triangles 4 to 7 from vertices 6 to 11, each starting one
     * vertex after the previous.
     */
    public static int[] expandVertices(int[] src, int stride) {
        int[] out = new int[24 * stride];
        int dstIdx = 0;
        int srcHalf = src.length / 2;
        int row = stride * 3;

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < row; j++) {
                out[dstIdx + j] = src[(i * stride) + j];
            }
            dstIdx += row;
        }

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < row; j++) {
                out[dstIdx + j] = src[(i * stride) + j + srcHalf];
            }
            dstIdx += row;
        }
        return out;
    }

    /**
     * Passes the level's indices array in the texture-coordinate slot and
     * AnimatedModel.defaultIndices in the color slot.
     */
    public final void render(Graphics3D g, FigureLayout transform, Effect3D effect) {
        g.renderPrimitives(this.model.texture, 0, 0, transform, effect, primitiveAttributes, 8, this.vertices, this.normals, this.model.indices, AnimatedModel.defaultIndices);
    }

}
