/*
 * Builds a level's corridor geometry from a binary header. It reads the parameters in a fixed
 * order and seeds a Random with the stored seed, so the same file reproduces the same offsets. It
 * then lays out twelve base vertices mirrored across x, gives each sector random per-vertex
 * offsets, and passes consecutive offset rows to PrismMesh, one mesh per sector.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.util.Random;

public final class LevelData {

	public PrismMesh[] sectors;
	public int sectorCount;
	public int[] vertices;
	public Texture texture;
	public Random random;
	public int[] indices;
	public int wallHeight;


	public LevelData(DataInputStream stream) throws Exception {
		int seed = stream.readInt();
		sectorCount = stream.readInt();
		wallHeight = stream.readInt();
		int laneBase = stream.readInt();
		int laneOffset = stream.readInt();
		int offsetXMax = stream.readInt();
		int offsetYMax = stream.readInt();
		int offsetZMax = stream.readInt();
		int baseAxisX = stream.readInt();
		int baseAxisZ = stream.readInt();
		int startZ = stream.readInt();
		short prismA = stream.readShort();
		short prismB = stream.readShort();
		short prismC = stream.readShort();
		short prismD = stream.readShort();
		short prismE = stream.readShort();
		// value present in the file but not used
		stream.readShort();
		float textureScaleX = stream.readFloat();
		float textureScaleY = stream.readFloat();
		float textureScaleZ = stream.readFloat();
		random = new Random(seed);
		int[] prismIndices = {
				prismA, prismB, prismC,
				prismB, prismA, prismE,
				prismC, prismE, prismC,
				prismD, prismA, prismD,
				prismA, prismB, prismC,
				prismB, prismA, prismE,
				prismC, prismE, prismC,
				prismD, prismA, prismD
		};
		indices = PrismMesh.expandVertices(prismIndices, 2);
		int endX = -laneBase + baseAxisX - baseAxisZ;
		int farZ = startZ - laneOffset;
		// Twelve x,y,z vertices: six on the negative-x side, then the same six mirrored to
		// positive x; each position appears twice, at floor height 0 and at wallHeight + 10.
		int[] prismVertices = {
				-(laneBase + 1000), 0, startZ + 600,
				-(laneBase + 1000), wallHeight + 10, startZ + 600,
				-laneBase + baseAxisX, 0, startZ,
				-laneBase + baseAxisX, wallHeight + 10, startZ,
				endX, 0, farZ,
				endX, wallHeight + 10, farZ,
				laneBase + 1000, 0, startZ + 600,
				laneBase + 1000, wallHeight + 10, startZ + 600,
				-(-laneBase + baseAxisX), 0, startZ,
				-(-laneBase + baseAxisX), wallHeight + 10, startZ,
				-endX, 0, farZ,
				-endX, wallHeight + 10, farZ,
		};
		vertices = prismVertices;
		sectors = new PrismMesh[sectorCount];
		// Rows 0 and sectorCount are never filled and stay zero, so the first and last sector ends
		// keep the base shape; sector i uses rows i and i+1, so neighbouring sectors share a row
		// and join without gaps.
		int[][] sectorVerts = new int[sectorCount + 1][36];
		for (int i = 1; i < sectorCount; ++i) {
			for (int j = 0; j < 12; ++j) {
				int x = randomSymmetric(offsetXMax);
				int y = randomBelow(offsetYMax);
				int z = randomSymmetric(offsetZMax);
				// Vertices 0, 1, 6 and 7 are the outer pairs at startZ + 600, and their offset is
				// pushed 100 further along z.
				if (j == 0 || j == 1 || j == 6 || j == 7) {
					z += 100;
				}
				sectorVerts[i][j * 3 + 0] = x;
				sectorVerts[i][j * 3 + 1] = y;
				sectorVerts[i][j * 3 + 2] = z;
			}
		}
		for (int i = 0; i < sectorCount; ++i) {
			sectors[i] = new PrismMesh(this, sectorVerts[i], sectorVerts[i + 1], textureScaleX, textureScaleY, textureScaleZ);
		}
	}

	private int randomBelow(int bound) {
		return random.nextInt(bound);
	}

	private int randomSymmetric(int range) {
		// Returns a value in [-range, range - 1]; range must be positive or nextInt throws.
		return random.nextInt(range * 2) - range;
	}

}
