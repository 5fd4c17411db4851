/*
 * Checks PropertyStorage bound to a file by setConfig. The storage creates the file, saves changed
 * values as XML, picks up edits made to the file from outside, and leaves a file it cannot parse
 * untouched while serving values from memory. releaseInstance in @After drops the singleton, so
 * each test binds its own file.
 */
package com.valviTec.filterbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valviTec.commons.util.XMLUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyStorageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void release() {
		PropertyStorage.releaseInstance();
	}

	@Test
	public void j19KeepsPropertiesInAFileAndReloadsOutsideEdits() throws Exception {
		File file = new File(folder.getRoot(), "props.xml");
		assertTrue(PropertyStorage.setConfig(file.getPath(), 100));
		PropertyStorage storage = PropertyStorage.getInstance();
		assertTrue(file.exists());

		// A property asked for with a default takes that default as its value while the file has
		// none, and keeps it as its default after setValue.
		final PropertyStorage.Property port = storage.getProperty("/server/port", "9008");
		assertEquals("9008", port.getValue());
		assertEquals("9008", port.getDefaultValue());
		port.setValue("9010");
		storage.save();
		byte[] saved = Files.readAllBytes(file.toPath());
		// The path /server/port is saved as nested elements, with the value in a value attribute
		// of the port element.
		assertEquals("9010", XMLUtil.getElementByTagName(XMLUtil.parseDocument(saved).getDocumentElement(), "port").getAttribute("value"));

		Files.write(file.toPath(), new String(saved, "UTF-8").replace("9010", "9020").getBytes("UTF-8"));
		// Moving the modification time two seconds ahead makes the edit visible as a change even
		// where file timestamps are coarse.
		file.setLastModified(System.currentTimeMillis() + 2000);
		assertTrue(RecordingFilter.eventually(() -> "9020".equals(port.getValue())));
		// A path with an empty segment gives null.
		assertNull(storage.getProperty("/a//b"));
	}

	@Test
	public void j19LeavesAnUnparsableFileAndKeepsPropertiesInMemory() throws Exception {
		File file = folder.newFile("broken.xml");
		Files.write(file.toPath(), "not xml".getBytes("UTF-8"));
		assertTrue(PropertyStorage.setConfig(file.getPath(), 100));
		PropertyStorage storage = PropertyStorage.getInstance();
		assertEquals("9008", storage.getProperty("/server/port", "9008").getValue());
		storage.save();
		// save leaves a file it could not parse as it was.
		assertEquals("not xml", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		PropertyStorage.releaseInstance();
	}
}
