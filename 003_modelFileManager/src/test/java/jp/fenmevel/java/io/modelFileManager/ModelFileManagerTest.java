/*
 * Exercises the model file writers and readers in a temporary folder. PCH, binary and ASCII STL,
 * PCM and MSH files are written from one small mesh and read back, and the readers must fail on
 * missing and half-truncated files. Adv files are built byte by byte, so registry scanning and
 * property-based document lookup are checked against known content. Each write helper asserts that
 * the writer succeeded, so a later failure points at the reader.
 */
package jp.fenmevel.java.io.modelFileManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.fenmevel.java.io.modelFileManager.reader.AdvFileReader;
import jp.fenmevel.java.io.modelFileManager.reader.MshFileReader;
import jp.fenmevel.java.io.modelFileManager.reader.PcmFileReader;
import jp.fenmevel.java.io.modelFileManager.reader.PchFileReader;
import jp.fenmevel.java.io.modelFileManager.reader.StlFileReader;
import jp.fenmevel.java.io.modelFileManager.util.FileEntity;
import jp.fenmevel.java.io.modelFileManager.writer.MshFileWriter;
import jp.fenmevel.java.io.modelFileManager.writer.PcmFileWriter;
import jp.fenmevel.java.io.modelFileManager.writer.PchFileWriter;
import jp.fenmevel.java.io.modelFileManager.writer.StlFileWriter;

public class ModelFileManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// A unit square made of two triangles.
	private static final float[] COORDS = { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0.5f };
	/**
	 * Two triangles, 0-1-2 and 0-2-3, over the four points of COORDS, whose fourth point has z =
	 * 0.5.
	 */
	private static final int[] TRIANGLES = { 0, 1, 2, 0, 2, 3 };
	/**
	 * One normal per triangle, both (0, 0, 1); only the STL writer takes normals.
	 */
	private static final float[] NORMALS = { 0, 0, 1, 0, 0, 1 };

	private static FileEntity entity(File file) {
		// Every test leaves the second FileEntity argument null.
		return new FileEntity(file, null);
	}

	/** Keeps only the first half of the file. */
	private static File truncate(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Integer division: a 100-byte file keeps 50 bytes, and a 1-byte file becomes empty.
		Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
		return file;
	}

	private File writePch() throws Exception {
		File file = tmp.newFile("a.pch");
		PchFileWriter writer = new PchFileWriter(file, COORDS, TRIANGLES);
		writer.write();
		assertTrue(writer.isSuccess());
		return file;
	}

	private File writeStl(boolean binary) throws Exception {
		// Distinct names matter because TemporaryFolder.newFile fails on an existing name, and
		// truncatedFileFails writes both kinds in one test.
		File file = tmp.newFile(binary ? "b.stl" : "a.stl");
		StlFileWriter writer = new StlFileWriter(file, COORDS, TRIANGLES, NORMALS, binary);
		writer.write();
		assertTrue(writer.isSuccess());
		return file;
	}

	private File writePcm() throws Exception {
		File file = tmp.newFile("a.pcm");
		// The PCM writer takes one int array per triangle, the same triangles as TRIANGLES.
		PcmFileWriter writer = new PcmFileWriter(file, COORDS, new int[][] { { 0, 1, 2 }, { 0, 2, 3 } });
		writer.write();
		assertTrue(writer.isSuccess());
		return file;
	}

	private File writeMsh() throws Exception {
		File file = tmp.newFile("a.msh");
		// Arrays.copyOf grows the 12 floats to 15 with zeros, adding a fifth node at (0, 0, 0),
		// and the next line lifts it to z = 1.
		float[] coords = Arrays.copyOf(COORDS, 15);
		coords[14] = 1;
		// Four nodes per element: {0, 1, 2, 4} and {0, 2, 3, 4}, with volume ids 0 and 1.
		MshFileWriter writer = new MshFileWriter(file, 4, coords, new int[] { 0, 1, 2, 4, 0, 2, 3, 4 }, new int[] { 0, 1 });
		writer.write();
		assertTrue(writer.isSuccess());
		return file;
	}

	@Test
	public void pchWrittenReadsBack() throws Exception {
		PchFileReader reader = new PchFileReader(entity(writePch()));
		reader.read();
		assertTrue(reader.isSuccess());
		// A delta of 0 demands exact float equality after the round trip.
		assertArrayEquals(COORDS, reader.getCoords(), 0f);
		assertArrayEquals(TRIANGLES, reader.getConnectivity());
	}

	private static void assertStlFacets(StlFileReader reader) {
		assertTrue(reader.isSuccess());
		// STL keeps three vertices per facet with no sharing, so the expected coordinates are
		// COORDS expanded per corner: 6 corners give 18 floats; corner 3 is node 0, so
		// COORDS[0..2] goes to expected[9..11], and the connectivity is simply 0 to 5.
		float[] expected = new float[TRIANGLES.length * 3];
		for (int i = 0; i < TRIANGLES.length; i++) {
			System.arraycopy(COORDS, TRIANGLES[i] * 3, expected, i * 3, 3);
		}
		assertArrayEquals(expected, reader.getCoords(), 0f);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, reader.getConnectivity());
	}

	@Test
	public void stlBinaryWrittenReadsBack() throws Exception {
		StlFileReader reader = new StlFileReader(entity(writeStl(true)));
		reader.read();
		assertStlFacets(reader);
	}

	@Test
	public void stlAsciiReads() throws Exception {
		StlFileReader reader = new StlFileReader(entity(writeStl(false)));
		reader.read();
		assertStlFacets(reader);
	}

	@Test
	public void mshWrittenReadsBack() throws Exception {
		MshFileReader reader = new MshFileReader(entity(writeMsh()));
		reader.read();
		assertTrue(reader.isSuccess());
		// 15 floats over 3 give the 5 nodes.
		assertEquals(5, reader.getNumNodes());
		assertEquals(1f, reader.getCoords()[14], 0f);
		assertArrayEquals(new int[] { 0, 1, 2, 4, 0, 2, 3, 4 }, reader.getConnectivity());
		assertArrayEquals(new int[] { 0, 1 }, reader.getVolumeIDOfElement());

		// Five nodes an element is refused: nothing is written and the write fails.
		File refused = new File(tmp.getRoot(), "b.msh");
		// Five nodes per element with 5 ids is refused; the file object is never created, so
		// exists() shows that the writer created nothing.
		MshFileWriter writer = new MshFileWriter(refused, 5, new float[15], new int[5], new int[] { 0 });
		writer.write();
		assertFalse(writer.isSuccess());
		assertFalse(refused.exists());
	}

	@Test
	public void pcmWrittenReadsBack() throws Exception {
		PcmFileReader reader = new PcmFileReader(entity(writePcm()));
		reader.read();
		assertTrue(reader.isSuccess());
		assertArrayEquals(COORDS, reader.getCoords(), 0f);
		assertArrayEquals(TRIANGLES, reader.getConnectivity());
		// The reader reports volume ids 0 and 1, one for each of the two rows of connectivity
		// written.
		assertArrayEquals(new int[] { 0, 1 }, reader.getVolumeID());
	}

	/** One binary Adv document: key, data size, data, registry size, id and properties. */
	private static void putDocument(FileOutputStream out, byte[] data, String... properties) throws Exception {
		// All values are little-endian and the document must fit in 1024 bytes. For the first
		// document: key 7, size 8, data 16, registry size 8, id 4 + 2 and count 4 make 49 bytes,
		// and the six properties add 59, giving 108 bytes.
		ByteBuffer bb = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("AdvDoc\0".getBytes()).putLong(data.length).put(data).putLong(0);
		// The property count is the number of name and value pairs, half the strings given.
		bb.putInt(2).put("id".getBytes()).putInt(properties.length / 2);
		for (String p : properties) {
			bb.putInt(p.length()).put(p.getBytes());
		}
		out.write(bb.array(), 0, bb.position());
	}

	@Test
	public void advListsDocumentsAndReadsTheOneMainAsksFor() throws Exception {
		File file = tmp.newFile("a.adv");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Two doubles fill the 16 bytes exactly.
			ByteBuffer doubles = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putDouble(1.5).putDouble(2.5);
			// The first document matches nothing looked up below, so the lookup has to pass over
			// it.
			putDocument(out, doubles.array(), "content_type", "Other", "format", "f8", "num_items", "2");
			// Two subdomains, each an item count followed by its items: {5, 6} and {7}.
			ByteBuffer ints = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
			// Five ints fill the 20 bytes: count 2, items 5 and 6, then count 1, item 7.
			ints.putInt(2).putInt(5).putInt(6).putInt(1).putInt(7);
			putDocument(out, ints.array(), "content_type", "HDDM_FEGenericAttribute", "format", "i4",
					"label", "ElementIndex_SubdomainToGlobal", "num_subdomains", "2");
		}

		AdvFileReader reader = new AdvFileReader(entity(file), false);
		// Scanning the registry walks every document and counts both.
		assertTrue(reader.readRegistry());
		assertEquals(2, reader.getNumDocuments());

		Properties properties = new Properties();
		properties.setProperty("content_type", "HDDM_FEGenericAttribute");
		properties.setProperty("format", "i4");
		properties.setProperty("label", "ElementIndex_SubdomainToGlobal");
		assertTrue(reader.readDocument(properties, true));
		// One block per subdomain; each block's first array holds that subdomain's items.
		assertEquals(2, reader.getCurrentNumBlocks());
		assertArrayEquals(new int[] { 5, 6 }, reader.getValuesInt()[0][0]);
		assertArrayEquals(new int[] { 7 }, reader.getValuesInt()[1][0]);

		// A second scan counts the documents afresh.
		assertTrue(reader.readRegistry());
		assertEquals(2, reader.getNumDocuments());

		// Trailing bytes that are no document key end the scan; lookups stay within the two documents.
		try (FileOutputStream out = new FileOutputStream(file, true)) {
			// Eight zero bytes appended to the end of the file.
			out.write(new byte[8]);
		}
		reader = new AdvFileReader(entity(file), false);
		// The scan reports failure on the trailing bytes, yet still counts the two documents
		// before them.
		assertFalse(reader.readRegistry());
		assertEquals(2, reader.getNumDocuments());
		properties.setProperty("label", "Missing");
		assertFalse(reader.readDocument(properties, true));
	}

	@Test
	public void buildNumberComesFromTheBundle() {
		String buildNumber = ModelFileManager.getBuildNumber();
		assertFalse(buildNumber.isEmpty());
		// A null or missing key comes back from ResourceManager.getString as an empty string or
		// the key itself, which is what these two checks exclude.
		assertNotEquals("Product.buildNumber", buildNumber);
	}

	@Test
	public void missingFileFails() throws Exception {
		// The file is never created.
		File missing = new File(tmp.getRoot(), "missing");
		PchFileReader pch = new PchFileReader(entity(missing));
		pch.read();
		assertFalse(pch.isSuccess());
		StlFileReader stl = new StlFileReader(entity(missing));
		stl.read();
		assertFalse(stl.isSuccess());
		PcmFileReader pcm = new PcmFileReader(entity(missing));
		pcm.read();
		assertFalse(pcm.isSuccess());
		MshFileReader msh = new MshFileReader(entity(missing));
		msh.read();
		assertFalse(msh.isSuccess());
		assertFalse(new AdvFileReader(entity(missing), false).readRegistry());
	}

	@Test
	public void truncatedFileFails() throws Exception {
		PchFileReader pch = new PchFileReader(entity(truncate(writePch())));
		pch.read();
		assertFalse(pch.isSuccess());
		StlFileReader stlBinary = new StlFileReader(entity(truncate(writeStl(true))));
		stlBinary.read();
		assertFalse(stlBinary.isSuccess());
		StlFileReader stlAscii = new StlFileReader(entity(truncate(writeStl(false))));
		stlAscii.read();
		assertFalse(stlAscii.isSuccess());
		PcmFileReader pcm = new PcmFileReader(entity(truncate(writePcm())));
		pcm.read();
		assertFalse(pcm.isSuccess());
		MshFileReader msh = new MshFileReader(entity(truncate(writeMsh())));
		msh.read();
		assertFalse(msh.isSuccess());
	}
}
