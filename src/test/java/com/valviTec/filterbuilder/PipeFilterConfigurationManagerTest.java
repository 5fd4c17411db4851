/*
 * Drives the singleton configuration manager through setupApp on files under src/test/resources
 * and inspects the built graph through RecordingFilter instances looked up by id. Because the
 * manager is one shared instance, each test relies on tearDown's destroyApp to empty it before the
 * next one. The routing table and the service table are singletons too, so a route or service a
 * test adds stays outside the graph it builds.
 */
package com.valviTec.filterbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valviTec.commons.util.XMLUtil;
import com.valviTec.filterbuilder.filter.Filter;
import com.valviTec.filterbuilder.filter.Pipe;
import com.valviTec.filterbuilder.filter.RequestResponseUtility;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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

	/**
	 * Passes a null schema path, as the example launcher does when no XSD is named; only j4 passes
	 * a schema.
	 */
	private static void setup(String configFile) throws PipeFilterConfigurationManagerException {
		PipeFilterConfigurationManager.getInstance().setupApp(RESOURCES + configFile, null);
	}

	/**
	 * The requests come from "client" to "server" with action "Test". filterId is what the routing
	 * tests vary: a known id, an unknown one, or null.
	 */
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
		// assertSame requires plain pipes to pass the very document object on without copying,
		// unlike the clone multiplexer in j7.
		assertSame(doc, sink.fromPrevious.get(0));
		sink.sendPrevious(request(null));
		assertTrue(RecordingFilter.await(source.fromNext, 1));
	}

	@Test
	public void j1RefusesBadConfigurations() throws Exception {
		// Each bad file must make setupApp throw. destroyApp in the catch clears whatever was
		// built before the failure, so the next file starts from an empty graph.
		for (String config : new String[] {"j1-bad-class.xml", "j1-duplicate-id.xml", "j1-unknown-template.xml"}) {
			try {
				setup(config);
				fail(config + " must be refused");
			} catch (PipeFilterConfigurationManagerException e) {
				manager.destroyApp();
			}
		}
		// A missing file is not an error: setupApp returns normally and builds nothing, so "sink"
		// is unknown.
		setup("no-such-file.xml");
		assertNull(manager.getFilterInstance("sink"));
	}

	@Test
	public void j2InstantiatesTemplates() throws Exception {
		setup("j2-templates.xml");
		// The expected ids name inner filters by the instance id, an underscore and the inner id,
		// repeated for each level of nesting.
		for (String id : new String[] {"inst", "inst_inner", "plain", "inner", "dev", "dev_parser", "dev_parser_inner"}) {
			assertNotNull(id, manager.getFilterInstance(id));
		}
		Pipe reuse = RecordingFilter.get("top").getPreviousPipes().get(0);
		// A link to a template instance must end at the instance object itself, here "inst".
		assertSame(manager.getFilterInstance("inst"), reuse.getPreviousLinkable());
		Element innerConfig = (Element) RecordingFilter.get("inst_inner").config;
		// The instance's inner filter gets an Other element that the stand-alone "inner" filter
		// lacks. Configuration given on an instance must therefore reach only that instance's
		// inner filter.
		assertNotNull(XMLUtil.getElementByTagName(innerConfig, "Sub"));
		assertNotNull(XMLUtil.getElementByTagName(innerConfig, "Other"));
		assertNull(XMLUtil.getElementByTagName((Element) RecordingFilter.get("inner").config, "Other"));
	}

	@Test
	public void j3AppliesTheConfigElement() throws Exception {
		// This configuration changes the JVM-wide default locale to sv_SE, so the old default is
		// restored in finally for the other tests.
		Locale locale = Locale.getDefault();
		File dot = new File("target/j3-graph.dot");
		// The old graph file is deleted first, so the assertions read the file written by this
		// setupApp.
		dot.delete();
		try {
			setup("j3-config.xml");
			assertEquals(new Locale("sv", "SE"), Locale.getDefault());
		} finally {
			Locale.setDefault(locale);
		}
		// The file is in DOT digraph form, with one tab-indented node line per filter and an edge
		// line such as "source -> sink" for each link.
		String graph = new String(Files.readAllBytes(dot.toPath()));
		assertTrue(graph, graph.startsWith("digraph configuration"));
		assertTrue(graph, graph.contains("\tsource [ label") && graph.contains("\tsink [ label"));
		assertTrue(graph, graph.contains("source -> sink"));
		// The Config element also sets a system id, which createRequest then writes into a new
		// request as its systemId attribute.
		assertEquals("plant-7", request(null).getDocumentElement().getAttribute("systemId"));
	}

	@Test
	public void j4LogsSchemaProblemsAndStillBuilds() throws Exception {
		// CapturedLog catches the manager's own logger. The invalid file must get a logged message
		// mentioning colour, but setupApp must not throw, and "lonely" must still be built.
		try (CapturedLog log = new CapturedLog(PipeFilterConfigurationManager.class)) {
			manager.setupApp(RESOURCES + "j4-invalid.xml", new File(RESOURCES + "j4-schema.xsd").getAbsolutePath());
			assertTrue(log.contains("colour"));
		}
		assertNotNull(manager.getFilterInstance("lonely"));
	}

	@Test
	public void j5AddsAndRemovesATemplateInstanceAtRunTime() throws Exception {
		setup("j5-runtime.xml");
		RecordingFilter head = RecordingFilter.get("head");
		RecordingFilter first = RecordingFilter.get("first");
		Element instance = XMLUtil.parseDocument("<Filter id=\"added\" references=\"Probe\"/>".getBytes()).getDocumentElement();
		// The new instance is placed under the existing mux filter and must be started, which
		// prepareStart's flag shows.
		RecordingFilter added = (RecordingFilter) manager.addTemplateInstance("mux", instance, null);
		assertTrue(added.started);

		head.sendPrevious(request("added"));
		assertTrue(RecordingFilter.await(added.fromNext, 1));
		// The pipe is kept so the removal can be checked afterwards: its next end must be null,
		// and mux must be left with one previous pipe.
		Pipe pipe = added.getNextPipes().get(0);
		manager.removeTemplateInstance("added");
		assertNull(manager.getFilterInstance("added"));
		assertNull(pipe.getNextLinkable());
		assertEquals(1, manager.getFilterInstance("mux").getPreviousPipes().size());

		// With "added" gone, the same request must reach first, and the removed filter must not
		// get a second copy.
		head.sendPrevious(request("added"));
		assertTrue(RecordingFilter.await(first.fromNext, 1));
		assertEquals(1, added.fromNext.size());
	}

	@Test
	public void j6DestroysAndSetsUpAgain() throws Exception {
		setup("j6-forward.xml");
		RecordingFilter x = RecordingFilter.get("x");
		// destroyApp must call prepareDestroy on each filter, unlink its pipes and drop it from
		// the id lookup.
		manager.destroyApp();
		assertTrue(x.destroyed);
		assertTrue(x.getNextPipes().isEmpty());
		assertNull(manager.getFilterInstance("x"));

		setup("j6-reversed.xml");
		// After the second file, x to y is a route [x, y] and y to x has none; y's next-ward event
		// must reach x from its previous side.
		assertEquals(Arrays.asList("x", "y"), RoutingTable.getInstance().getRoute("x", "y"));
		assertNull(RoutingTable.getInstance().getRoute("y", "x"));
		RecordingFilter.get("y").sendNext(request(null));
		assertTrue(RecordingFilter.await(RecordingFilter.get("x").fromPrevious, 1));
	}

	@Test
	public void j7RoutesBackByFilterIdOrService() throws Exception {
		setup("j7-routing-loose.xml");
		RecordingFilter head = RecordingFilter.get("head");
		RecordingFilter a = RecordingFilter.get("a");
		RecordingFilter b = RecordingFilter.get("b");
		// The service is registered in lower case, but the request below uses J7-Alarm, so the
		// service lookup must ignore case.
		ServiceTable.getInstance().addService("j7-alarm", "b");

		head.sendPrevious(request("a"));
		Document byService = request(null);
		byService.getDocumentElement().setAttribute("service", "J7-Alarm");
		head.sendPrevious(byService);
		assertTrue(RecordingFilter.await(b.fromNext, 1));
		// The request for "a" goes only to a, and the one addressed by service goes only to b, as
		// the counts of one each show.
		assertEquals(1, a.fromNext.size());
		assertSame(byService, b.fromNext.get(0));

		// Under loose routing an unknown filter id goes to every next filter, so a and b each
		// reach two documents.
		head.sendPrevious(request("nobody"));
		assertTrue(RecordingFilter.await(a.fromNext, 2));
		assertTrue(RecordingFilter.await(b.fromNext, 2));

		// A route whose hop is an equal id, but not the pipe's own String object.
		RoutingTable.getInstance().addRoute("mux", "elsewhere", new Vector<String>(Arrays.asList("mux", new String("b"))));
		head.sendPrevious(request("elsewhere"));
		// b's count rising to three shows that the hop was matched by value.
		assertTrue(RecordingFilter.await(b.fromNext, 3));
	}

	@Test
	public void j7StrictRoutingDropsWhatHasNoRoute() throws Exception {
		setup("j7-routing-strict.xml");
		RecordingFilter head = RecordingFilter.get("head");
		RecordingFilter a = RecordingFilter.get("a");
		// Under strict routing, the request with an unknown id is dropped: a gets only its own
		// request, with its filterId kept, and b gets nothing.
		head.sendPrevious(request("nobody"));
		head.sendPrevious(request("a"));
		assertTrue(RecordingFilter.await(a.fromNext, 1));
		assertEquals("a", RequestResponseUtility.getFilterId(a.fromNext.get(0)));
		assertTrue(RecordingFilter.get("b").fromNext.isEmpty());
	}

	@Test
	public void j7CloneMultiplexerGivesEachNextFilterACopy() throws Exception {
		setup("j7-clone.xml");
		RecordingFilter n1 = RecordingFilter.get("n1");
		RecordingFilter n2 = RecordingFilter.get("n2");
		Document doc = request(null);
		RecordingFilter.get("fan_src").sendNext(doc);
		assertTrue(RecordingFilter.await(n1.fromPrevious, 1));
		assertTrue(RecordingFilter.await(n2.fromPrevious, 1));
		// The clone multiplexer must give each next filter its own copy: n1 and n2 hold different
		// objects, and neither is the document sent.
		assertNotSame(n1.fromPrevious.get(0), n2.fromPrevious.get(0));
		assertNotSame(doc, n1.fromPrevious.get(0));
	}

	@Test
	public void j8SubscribesAndUnsubscribes() throws Exception {
		setup("j1-graph.xml");
		RecordingFilter sink = RecordingFilter.get("sink");
		// addToSubscription must return true for a known filter and report the subscriber through
		// the filter's subscriberAdded. For an unknown id it returns false, and getSubscribers
		// returns null, not an empty list.
		assertTrue(manager.addToSubscription("j8-client", "sink"));
		assertTrue(manager.isInSubscription("j8-client", "sink"));
		assertEquals(Arrays.asList("j8-client"), manager.getSubscribers("sink"));
		assertEquals(Arrays.asList("j8-client"), sink.subscribers);

		assertTrue(manager.removeFromSubscription("j8-client", "sink"));
		assertFalse(manager.isInSubscription("j8-client", "sink"));
		assertTrue(sink.subscribers.isEmpty());
		assertFalse(manager.addToSubscription("j8-client", "nobody"));
		assertNull(manager.getSubscribers("nobody"));
	}
}
