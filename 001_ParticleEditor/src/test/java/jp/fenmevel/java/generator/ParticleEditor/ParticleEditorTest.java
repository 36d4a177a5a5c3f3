package jp.fenmevel.java.generator.ParticleEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParticleEditorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes an ASCII STL of the unit cube shifted by x0 along X. */
	private String cube(String name, float x0) throws Exception {
		float[][] v = new float[8][];
		for (int i = 0; i < 8; i++) v[i] = new float[]{x0 + (i & 1), (i >> 1) & 1, (i >> 2) & 1};
		int[] t = {0,2,3, 0,3,1, 4,5,7, 4,7,6, 0,1,5, 0,5,4, 2,6,7, 2,7,3, 0,4,6, 0,6,2, 1,3,7, 1,7,5};
		File f = tmp.newFile(name);
		try (PrintWriter w = new PrintWriter(f)) {
			w.println("solid cube");
			for (int i = 0; i < t.length; i += 3) {
				w.println("facet normal 0 0 0");
				w.println("outer loop");
				for (int j = 0; j < 3; j++) {
					float[] p = v[t[i + j]];
					w.println("vertex " + p[0] + " " + p[1] + " " + p[2]);
				}
				w.println("endloop");
				w.println("endfacet");
			}
			w.println("endsolid cube");
		}
		return f.getAbsolutePath();
	}

	/** Two unit cubes, the second translated by 0.5 in X, volume 0 outranking volume 1. */
	private Properties settings(String mesh0, String mesh1, File out) {
		Properties p = new Properties();
		p.setProperty("OutputFilePath", out.getAbsolutePath());
		p.setProperty("InputFilePaths.nFiles", "2");
		p.setProperty("ParticleDistance", "0.25");
		p.setProperty("ParticleLine.nItems", "3");
		p.setProperty("ParticleLine.format.0", "int, 6");
		p.setProperty("ParticleLine.label.0", "VolumeID");
		p.setProperty("ParticleLine.format.1", "float, 8, 3");
		p.setProperty("ParticleLine.label.1", "CoordinateX");
		p.setProperty("ParticleLine.format.2", "int, 4");
		p.setProperty("ParticleLine.label.2", "Material");
		p.setProperty("FormatOfNumberOfParticles", "int, 8");
		p.setProperty("LinesBeforeParticle.nLines", "1");
		p.setProperty("LinesBeforeParticle.0", "n=<NumParticles>");
		p.setProperty("LinesAfterParticle.nLines", "1");
		p.setProperty("LinesAfterParticle.0", "END");
		String[] meshes = {mesh0, mesh1};
		for (int i = 0; i < 2; i++) {
			p.setProperty("InputFilePaths." + i, meshes[i]);
			p.setProperty("ParticleGenerationType." + i, "fill3D");
			p.setProperty("ParticlePositionType." + i, "centerOfBuckets");
			p.setProperty("VolumePriority." + i, "" + (2 - i));
			p.setProperty("VolumeOrder." + i, "" + i);
			p.setProperty("Translation." + i + ".X", "" + (0.5f * i));
			p.setProperty("Translation." + i + ".Y", "0");
			p.setProperty("Translation." + i + ".Z", "0");
			p.setProperty("Values.volume." + i + ".Material", "" + (7 + i));
		}
		return p;
	}

	@Test
	public void generatesTwoVolumesWithoutOverlap() throws Exception {
		File out = new File(tmp.getRoot(), "out/particles.txt");
		Properties p = settings(cube("a.stl", 0f), cube("b.stl", 0f), out);
		assertTrue(new ParticleEditor(p).generate());
		List<String> lines = Files.readAllLines(out.toPath());
		int n = lines.size() - 2;
		// The engine gives 7 x 7 x 7 particles per cube at this interval (x from -0.125 to
		// 1.375: the inside and the painted surface layers); volume 2 keeps the 2 x 7 x 7 that
		// lie beyond those of volume 1.
		assertEquals(441, n);
		assertEquals("n=     441", lines.get(0));
		assertEquals("END", lines.get(n + 1));
		int n2 = 0;
		for (String line : lines.subList(1, n + 1)) {
			assertEquals(18, line.length());
			int volumeID = Integer.parseInt(line.substring(0, 6).trim());
			float x = Float.parseFloat(line.substring(6, 14));
			assertEquals(6 + volumeID, Integer.parseInt(line.substring(14).trim()));
			if (volumeID == 2) {
				n2++;
				assertTrue(x > 1.5f);
			}
		}
		assertEquals(98, n2);

		// With the priorities swapped the later volume keeps the overlap, and volume 1 keeps
		// only the 2 x 7 x 7 that lie before volume 2.
		p.setProperty("VolumePriority.0", "1");
		p.setProperty("VolumePriority.1", "2");
		assertTrue(new ParticleEditor(p).generate());
		lines = Files.readAllLines(out.toPath());
		assertEquals("n=     441", lines.get(0));
		int n1 = 0;
		for (String line : lines.subList(1, n + 1)) {
			if (Integer.parseInt(line.substring(0, 6).trim()) == 1) {
				n1++;
				assertTrue(Float.parseFloat(line.substring(6, 14)) < 0.25f);
			}
		}
		assertEquals(98, n1);
	}

	@Test
	public void mergedMeshesGiveParticlesOfEachFile() throws Exception {
		File out = new File(tmp.getRoot(), "merged.txt");
		Properties p = settings(cube("a.stl", 0f), cube("b.stl", 2f), out);
		p.setProperty("ToMergeInputFiles", "true");
		assertTrue(new ParticleEditor(p).generate());
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals("n=     686", lines.get(0));
		assertEquals(688, lines.size());
		for (String line : lines.subList(1, 687)) {
			float x = Float.parseFloat(line.substring(6, 14));
			assertEquals(x < 1.5f ? 1 : 2, Integer.parseInt(line.substring(0, 6).trim()));
		}
	}

	@Test
	public void zeroDecimalFloatColumnPrintsWholeNumbers() throws Exception {
		File out = new File(tmp.getRoot(), "float0.txt");
		Properties p = settings(cube("a.stl", 0f), cube("b.stl", 2f), out);
		p.setProperty("ParticleLine.format.2", "float, 4, 0");
		p.setProperty("Values.volume.1.Material", "123");
		assertTrue(new ParticleEditor(p).generate());
		List<String> lines = Files.readAllLines(out.toPath());
		for (String line : lines.subList(1, lines.size() - 1)) {
			int volumeID = Integer.parseInt(line.substring(0, 6).trim());
			assertEquals(volumeID == 1 ? "   7" : " 123", line.substring(14));
		}
	}

	@Test
	public void reportsInvalidMergedMeshAndItemCount() throws Exception {
		File out = new File(tmp.getRoot(), "y.txt");
		File bad = tmp.newFile("b.stl");
		Files.write(bad.toPath(), "not an STL".getBytes());
		Properties p = settings(cube("a.stl", 0f), bad.getAbsolutePath(), out);
		p.setProperty("ToMergeInputFiles", "true");
		assertFalse(new ParticleEditor(p).generate());
		assertFalse(out.exists());

		p = settings(cube("c.stl", 0f), cube("d.stl", 0f), out);
		p.setProperty("ParticleLine.nItems", "-1");
		ParticleEditor editor = new ParticleEditor(p);
		assertFalse(editor.generate());
		assertTrue(editor.getPropertiesManager().getErrorMessage().toString().contains("must be positive integer"));
	}

	@Test
	public void reportsMissingKeyAndUnreadableMesh() throws Exception {
		File out = new File(tmp.getRoot(), "x.txt");
		String mesh = cube("a.stl", 0f);
		Properties p = settings(mesh, mesh, out);
		p.remove("VolumePriority.1");
		ParticleEditor editor = new ParticleEditor(p);
		assertFalse(editor.generate());
		assertTrue(editor.getPropertiesManager().getErrorMessage().toString().contains("label=VolumePriority.1"));
		editor = new ParticleEditor(settings(mesh, new File(tmp.getRoot(), "none.stl").getPath(), out));
		assertFalse(editor.generate());
		assertTrue(editor.getPropertiesManager().getErrorMessage().toString().contains("The file is not readable : Path="));
		assertFalse(out.exists());
		assertFalse(new ParticleEditor(new File(tmp.getRoot(), "no.properties").getPath()).generate());
	}

}
