/*
 * Reads a stage header from a stream and builds its CubeMesh sections from a seeded Random, so one
 * seed always gives the same jitter. The header sets section count, height, widths, depths, jitter
 * ranges, texture bounds and shape factors in a fixed order. Section boundaries are 16-point
 * offset sets; each mesh gets its own boundary and the next, so neighbouring sections share an
 * edge.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.util.Random;

public final class StageData {
  public CubeMesh[] sections;
  public int sectionCount;
  public int stageHeight;
  public int[] baseVertices;
  public int[] floorVertices;
  public Random random;
  public Texture texture;

  public StageData(DataInputStream stream) throws Exception {
    // The fields must be read in exactly this order, since the stream has no tags.
    int seed = stream.readInt();
    this.sectionCount = stream.readInt();
    this.stageHeight = stream.readInt();
    int halfWidth = stream.readInt();
    int depth = stream.readInt();
    int jitterX = stream.readInt();
    int jitterY = stream.readInt();
    int jitterZ = stream.readInt();
    int floorInset = stream.readInt();
    int innerOffset = stream.readInt();
    int farZ = stream.readInt();
    // Left and top move in by 10, right and bottom in by 2.
    int texLeft = stream.readShort() + 10;
    int texTop = stream.readShort() + 10;
    int texRight = stream.readShort() - 2;
    int texBottom = stream.readShort() - 2;
    int texMiddle = stream.readShort();
    // This short is read and discarded to keep the stream aligned.
    stream.readShort();
    float shapeX = stream.readFloat();
    float shapeY = stream.readFloat();
    float shapeZ = stream.readFloat();
    this.random = new Random(seed);
    int texInset = texBottom - floorInset;
    // The 16 texture coordinate pairs are two identical halves of 8.
    this.floorVertices = CubeMesh.expandVertices(new int[] {
          texLeft, texTop, texRight, texTop, texLeft, texMiddle, texRight, texMiddle, texRight, texInset,
          texLeft, texInset, texRight, texBottom, texLeft, texBottom, texLeft, texTop, texRight, texTop,
          texLeft, texMiddle, texRight, texMiddle, texRight, texInset, texLeft, texInset, texRight, texBottom,
          texLeft, texBottom }, 2);

    int innerX = -halfWidth + innerOffset;
    // With halfWidth 1000, farZ 5000 and depth 2000, nearZ is 3000, midZ 4000 and backZ 5800.
    int nearZ = farZ - depth;
    int midZ = (farZ + nearZ) / 2;
    int backZ = farZ + 800;

    int top = this.stageHeight + 2;

    // Each point appears at y 0 and at y top, and points 6, 7, 14 and 15 all sit at x 0 on nearZ.
    this.baseVertices = new int[] {
        -(halfWidth + 600), 0, backZ + 600, -(halfWidth + 600), top, backZ + 600, -halfWidth, 0, midZ, -halfWidth,
        top, midZ, innerX, 0, nearZ, innerX, top, nearZ, 0, 0,
        nearZ, 0, top, nearZ, halfWidth + 600, 0, backZ + 600, halfWidth + 600, top, backZ + 600,
        halfWidth, 0, midZ, halfWidth, top, midZ, -innerX, 0, nearZ, -innerX,
        top, nearZ, 0, 0, nearZ, 0, top, nearZ };

    this.sections = new CubeMesh[this.sectionCount];

    // Boundaries 0 and sectionCount stay all zero, since only 1 to sectionCount-1 are jittered, so
    // the stage ends are unjittered.
    int[][] points = new int[this.sectionCount + 1][48];
    for (int section = 1; section < this.sectionCount; section++) {
      for (int point = 0; point < 16; point++) {
        // All three draws happen even for points that are overwritten below, so each section
        // advances the Random by 48 values.
        int offsetX = randomSigned(jitterX);
        int offsetY = randomInt(jitterY);
        int offsetZ = randomSigned(jitterZ);
        // Points 6 and 7 move only along X.
        if (point == 6 || point == 7) {
          offsetZ = 0; offsetY = 0;
        }
        // points 14 and 15 repeat points 6 and 7
        if (point == 14) {
          offsetX = points[section][18];
          offsetY = points[section][19];
          offsetZ = points[section][20];
        }  if (point == 15) {
          offsetX = points[section][21];
          offsetY = points[section][22];
          offsetZ = points[section][23];
        }
        points[section][point * 3 + 0] = offsetX;
        points[section][point * 3 + 1] = offsetY;
        points[section][point * 3 + 2] = offsetZ;
      }
    }
    for (int section = 0; section < this.sectionCount; section++) {
      // Section i spans boundary i to boundary i+1.
      this.sections[section] = new CubeMesh(this, points[section], points[section + 1], shapeX, shapeY, shapeZ);
    }
  }

  private int randomInt(int bound) {
    // Returns 0 to bound-1; bound must be positive or nextInt throws.
    return this.random.nextInt(bound);
  }

  private int randomSigned(int range) {
    // Returns -range to range-1, for example -5 to 4 when range is 5.
    return this.random.nextInt(range * 2) - range;
  }
}
