package com.valviTec.filterbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valviTec.filterbuilder.filter.RequestResponseUtility;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The configuration manager's jobs, each run from setupApp on its own configuration file.
 */
public class PipeFilterConfigurationManagerTest {
	static final String RESOURCES = "src/test/resources/";

	private final PipeFilterConfigurationManager manager = PipeFilterConfigurationManager.getInstance();

	@After
	public void tearDown() throws Exception {
		manager.destroyApp();
	}

	private static void setup(String configFile) throws PipeFilterConfigurationManagerException {
		PipeFilterConfigurationManager.getInstance().setupApp(RESOURCES + configFile, null);
	}

	static Document request(String filterId) throws Exception {
		return RequestResponseUtility.createRequest("client", "server", "Test", filterId);
	}

	@Test
	public void j1BuildsStartsAndLinksTheGraph() throws Exception {
		setup("j1-graph.xml");
		RecordingFilter source = RecordingFilter.get("source");
		RecordingFilter sink = RecordingFilter.get("sink");
		assertTrue(source.started && sink.started);

		Document doc = request(null);
		source.sendNext(doc);
		assertTrue(RecordingFilter.await(sink.fromPrevious, 1));
		assertSame(doc, sink.fromPrevious.get(0));
		sink.sendPrevious(request(null));
		assertTrue(RecordingFilter.await(source.fromNext, 1));
	}

	@Test
	public void j1RejectsAnUnknownClass() {
		try {
			setup("j1-bad-class.xml");
			fail("an unknown class must be refused");
		} catch (PipeFilterConfigurationManagerException e) {
			assertTrue(e.getMessage().contains("NoSuchFilter"));
		}
	}
}
