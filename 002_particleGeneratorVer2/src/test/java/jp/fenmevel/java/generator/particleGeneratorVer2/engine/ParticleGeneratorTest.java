package jp.fenmevel.java.generator.particleGeneratorVer2.engine;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.fenmevel.java.io.modelFileManager.reader.MshFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;

public class ParticleGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Unit cube [0,1]^3 as a closed mesh of 12 outward-facing triangles.
	static final float[] NODES = { 0,0,0, 1,0,0, 1,1,0, 0,1,0, 0,0,1, 1,0,1, 1,1,1, 0,1,1 };
	static final int[] TRIANGLES = { 0,2,1, 0,3,2, 4,5,6, 4,6,7, 0,1,5, 0,5,4, 1,2,6, 1,6,5, 2,3,7, 2,7,6, 3,0,4, 3,4,7 };

	private List<String> run(String type, boolean hexMesh) throws Exception {
		File dir = tmp.getRoot();
		ParticleGenerator generator = new ParticleGenerator(NODES, TRIANGLES, 0.1f, dir, "cube", type, 1.0f, 1.0f);
		generator.setParticlePositionType(ParticleGenerator.PARTICLE_POSITION_TYPE_CENTER_OF_BUCKETS);
		generator.setToGenerateHexMesh(hexMesh);
		generator.init();
		generator.generate();
		assertNotNull(generator.getByteBucketArray3DOfBucketState());
		return Files.readAllLines(new File(dir, "cube_0.1_" + type + ".par").toPath());
	}

	@Test
	public void fillAndShellGiveParticlesInsideAndOnTheCube() throws Exception {
		List<String> fill = run(ParticleGenerator.PARTICLE_TYPE_FILL_3D, true);
		int nFill = Integer.parseInt(fill.get(0).trim());
		assertEquals(nFill, fill.size() - 1);
		for (String line : fill.subList(1, fill.size())) {
			for (String v : line.trim().split("[ ]+")) {
				float c = Float.parseFloat(v);
				// The painted surface layer reaches at most two intervals past the faces.
				assertTrue(line, c > -0.2f && c < 1.2f);
			}
		}

		MshFileReader msh = new MshFileReader(new FileEntity(new File(tmp.getRoot(), "cube_0.1_fill3D.par.msh"), null));
		msh.read();
		assertTrue(msh.isSuccess());
		assertEquals(8, msh.getNumNodesPerElement());
		assertEquals(nFill, msh.getNumNodes());
		assertTrue(msh.getNumElements() > 0 && msh.getNumElements() < nFill);

		int nShell = Integer.parseInt(run(ParticleGenerator.PARTICLE_TYPE_SHELL_3D, false).get(0).trim());
		int nOuter = Integer.parseInt(run(ParticleGenerator.PARTICLE_TYPE_SHELL_WITH_OUTER_LAYERS_3D, false).get(0).trim());
		int nInner = Integer.parseInt(run(ParticleGenerator.PARTICLE_TYPE_SHELL_WITH_INNER_LAYERS_3D, false).get(0).trim());
		int nFill2D = Integer.parseInt(run(ParticleGenerator.PARTICLE_TYPE_FILL_2D_XY, false).get(0).trim());
		assertTrue(nShell > 0 && nShell < nFill);
		assertTrue(nOuter > nFill);
		assertTrue(nInner > 0 && nInner < nShell);
		assertTrue(nFill2D > 0 && nFill2D < nShell);
	}
}
