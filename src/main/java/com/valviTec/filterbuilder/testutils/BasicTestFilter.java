/*
 * A JUnit base class whose instance is itself a filter and serves as the test harness around a
 * filter under test. It links to that filter through pipes in one or both directions. It parses
 * input documents from files under a directory derived from the concrete test's package and
 * dispatches them. It stores every document that comes back in one of two lists, one per
 * direction. It can block until enough documents arrive, then compares them with reference
 * documents parsed from files. A test is expected to link the filter first, then send, wait and
 * compare; the lists are emptied before each test method.
 */
package com.valviTec.filterbuilder.testutils;

import com.valviTec.commons.util.XMLUtil;
import com.valviTec.filterbuilder.filter.Configurable;
import com.valviTec.filterbuilder.filter.Filter;
import com.valviTec.filterbuilder.filter.FilterEvent;
import com.valviTec.filterbuilder.filter.PipeException;
import com.valviTec.filterbuilder.filter.RequestResponseUtility;
import com.valviTec.filterbuilder.filter.SimplePipe;
import com.valviTec.testutils.DocumentComparisonUtil;
import com.valviTec.testutils.filter.ConditionMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.junit.Assert;
import org.junit.Before;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Acts as both neighbours of the filter under test, so whatever that filter emits toward either
 * side ends up in this object's lists.
 */
public abstract class BasicTestFilter extends Filter implements Configurable {
    /**
     * Names the neighbour a document is sent to or received from; several methods treat a null
     * Direction as a default, and the default differs by method.
     */
    public enum Direction {
        NEXT, PREVIOUS;
        // Returns the opposite direction.
        public final Direction getOpposite() {
            // Only NEXT maps to PREVIOUS; PREVIOUS maps to NEXT, which covers the only other
            // constant.
            if (NEXT.equals(this)) {
                return PREVIOUS;
            } else {
                return NEXT;
            }
        }
    }

    /**
     * Data files live in these subdirectories and are named testName.inp or testName_part.inp, and
     * likewise with ref, for example login_2.ref.
     */
    protected final static String REFERENCE_SUBDIRECTORY = "/ref/";
    protected final static String REFERENCE_EXTENSION = "ref";
    protected final static String INPUT_SUBDIRECTORY = "/inp/";
    protected final static String INPUT_EXTENSION = "inp";

    /**
     * Created on first use by getDocumentBuilder and then shared by every parse call in this
     * class.
     */
    private DocumentBuilder documentBuilder = null;

    /**
     * Fixed at construction from the runtime class's package, so each subclass reads its own data
     * directory.
     */
    private final File inputDirectory;
    private final File referenceDirectory;

    /**
     * Both pipes stay null until setFilterToBeTested creates them.
     */
    private SimplePipe pipeToNext;
    private SimplePipe pipeToPrevious;

    /**
     * Appended to by fromNext and fromPrevious and read by the wait conditions and the compare
     * methods. They grow until cleared, so indexes count from the last clear.
     */
    private final ArrayList<Document> documentsFromNext;
    private final ArrayList<Document> documentsFromPrevious;

    /**
     * Default constructor
     */
    public BasicTestFilter() {
        // getClass() returns the concrete subclass, so a subclass in package a.b.c gets
        // ./source/a/b/c, with data in ./source/a/b/c/inp and ./source/a/b/c/ref.
        super();
        // Assume the input and reference documents are in a sub-directory off the source folder and named with the package name as a path
        final String dataDirectoryPath = String.format(
            "./source/%1$s",
            this.getClass().getPackage().getName().replaceAll("\\.", "/"));
        this.documentsFromNext = new ArrayList<Document>();
        this.documentsFromPrevious = new ArrayList<Document>();
        this.pipeToNext = null;
        this.pipeToPrevious = null;
        this.inputDirectory = new File(dataDirectoryPath, INPUT_SUBDIRECTORY);
        this.referenceDirectory = new File(dataDirectoryPath, REFERENCE_SUBDIRECTORY);
    }

    /**
     * Stores a document received from the next filter.
     * @param event the filter event containing the received document.
     */
    @Override
    public final void fromNext(final FilterEvent event) {
        // Only appends; the size of this list is what waitForEventsBasic polls for documents
        // coming from NEXT.
        this.documentsFromNext.add(event.getEventData());
    }

    /**
     * Stores a document received from the previous filter.
     * @param event the filter event containing the received document.
     */
    @Override
    public final void fromPrevious(final FilterEvent event) {
        // Only appends; waits with Direction.PREVIOUS poll the size of this list.
        this.documentsFromPrevious.add(event.getEventData());
    }

    /**
     * A part above zero selects the suffixed file, so ("t", 2) parses ref/t_2.ref. Zero or a
     * negative part falls back to the unsuffixed ref/t.ref.
     */
    protected final Document getReferenceDocument(final String testName, final int testPart) throws Exception {
        return ((testPart > 0) ? this.getDocumentBuilder().parse(this.getReferenceFile(testName, String.valueOf(testPart))) :
                this.getReferenceDocument(testName));
    }

    protected final Document getReferenceDocument(final String testName) throws Exception {
        // A null suffix makes getReferenceFile build the plain testName.ref name.
        return this.getDocumentBuilder().parse(this.getReferenceFile(testName, null));
    }

    /**
     * A null or empty suffix yields the same file as the single-argument overload.
     */
    protected final Document getReferenceDocument(final String testName, final String suffix) throws Exception {
        return this.getDocumentBuilder().parse(this.getReferenceFile(testName, suffix));
    }

    /**
     * Runs before each test method, so received counts and index 0 in the comparisons refer only
     * to documents from the current test.
     */
    @Before
    public final void startTest() {
        this.clearDocumentsFromNext();
        this.clearDocumentsFromPrevious();
    }

    /**
     * Same part rule as the reference variant: part 3 reads inp/t_3.inp, and part 0 or below reads
     * inp/t.inp.
     */
    protected final Document getInputDocument(final String testName, final int testPart) throws Exception {
        return ((testPart > 0) ? this.getDocumentBuilder().parse(this.getInputFile(testName, String.valueOf(testPart))) :
                this.getInputDocument(testName));
    }

    protected final Document getInputDocument(final String testName) throws Exception {
        return this.getDocumentBuilder().parse(this.getInputFile(testName, null));
    }

    /**
     * A null direction means NEXT. The anonymous ConditionMonitor checks whether the chosen list
     * holds at least expectedResultCount documents, and the boolean from monitor(timeout) is
     * returned as is.
     */
    protected final boolean waitForEventsBasic(final Direction waitFromDirection, final int expectedResultCount, final long timeout) {
        final Direction realWaitFromDirection = ((waitFromDirection != null) ? waitFromDirection : Direction.NEXT);
        // Wait for a predefined number of events or time out.
        if (expectedResultCount <= 0) {
            throw new IllegalArgumentException("expectedResultCount must be greater than zero (0)");
        }
        final boolean receivedAllDocuments = new ConditionMonitor() {
            @Override
            public boolean testCondition() {
                return ((Direction.PREVIOUS.equals(realWaitFromDirection) ?
                        BasicTestFilter.this.documentsFromPrevious.size() >= expectedResultCount :
                        BasicTestFilter.this.documentsFromNext.size() >= expectedResultCount));
            }
        }.monitor(timeout);
        return (receivedAllDocuments);
    }

    /**
     * Converts a false result from waitForEventsBasic into a test failure. The direction is
     * resolved here as well, so the failure message names NEXT rather than null.
     */
    protected final void waitForEvents(final Direction waitFromDirection, final int expectedResultCount, final long timeout) {
        final Direction realWaitFromDirection = ((waitFromDirection != null) ? waitFromDirection : Direction.NEXT);

        // Wait for a predefined number of events or time out.
        if (!this.waitForEventsBasic(realWaitFromDirection, expectedResultCount, timeout)) {
            Assert.fail(String.format(
                "Did not receive the expected number of documents (%1$s) from (%2$s)",
                expectedResultCount,
                realWaitFromDirection));
        }
    }

    /**
     * Always waits on documents from NEXT, because the null direction defaults to NEXT.
     */
    protected final void waitForEvents(final int expectedResultCount, final long timeout) {
        this.waitForEvents(null, expectedResultCount, timeout);
    }

    /**
     * Sends first, then waits. With no explicit wait direction it waits on the opposite side of
     * the send: send NEXT waits on PREVIOUS. A null send direction counts as PREVIOUS here, so it
     * waits on NEXT, which matches sendEvent dispatching a null direction to the previous side.
     */
    protected final void sendEventAndWait(
        final String testName,
        final int testPart,
        final Direction sendToDirection,
        final Direction waitFromDirection,
        final int expectedResultCount,
        final long timeout) throws IOException, SAXException, PipeException {
            this.sendEvent(testName, testPart, sendToDirection);
            final Direction realWaitFromDirection = ((waitFromDirection != null) ? waitFromDirection :
                ((sendToDirection == null) ? Direction.PREVIOUS : sendToDirection).getOpposite());
            this.waitForEvents(realWaitFromDirection, expectedResultCount, timeout);
    }

    protected final void sendEventAndWait(
        final String testName,
        final Direction sendToDirection,
        final Direction waitFromDirection,
        final int expectedResultCount,
        final long timeout) throws IOException, SAXException, PipeException {
            // Part -1 selects the unsuffixed input file.
            this.sendEventAndWait(testName, -1, sendToDirection, waitFromDirection, expectedResultCount, timeout);
    }

    protected final void sendEventAndWait(
        final String testName,
        final int testPart,
        final Direction sendToDirection,
        final int expectedResultCount,
        final long timeout) throws IOException, SAXException, PipeException {
            this.sendEventAndWait(testName, testPart, sendToDirection, null, expectedResultCount, timeout);
    }

    protected final void sendEventAndWait(
        final String testName,
        final Direction sendToDirection,
        final int expectedResultCount,
        final long timeout) throws IOException, SAXException, PipeException {
            this.sendEventAndWait(testName, -1, sendToDirection, null, expectedResultCount, timeout);
    }

    /**
     * Parses the input file through the int overload of getInputFile, so a part of zero or less
     * uses testName.inp. Parse and I/O exceptions propagate before anything is dispatched.
     */
    protected final void sendEvent(
        final String testName,
        final int testPart,
        final Direction sendToDirection) throws IOException, SAXException, PipeException {
        final Document testDoc = this.getDocumentBuilder().parse(this.getInputFile(testName, testPart));
        // Send the regular message.
        final FilterEvent filterEvent = new FilterEvent(testDoc);
        // Only NEXT dispatches forward; PREVIOUS and null both go to dispatchPrevious.
        if (Direction.NEXT.equals(sendToDirection)) {
            this.dispatchNext(filterEvent);
        } else {
            this.dispatchPrevious(filterEvent);
        }
    }

    protected final void sendEvent(final String testName, final Direction sendToDirection) throws IOException, SAXException, PipeException {
        this.sendEvent(testName, -1, sendToDirection);
    }

    protected final synchronized void setFilterToBeTested(final Filter testFilter) throws PipeException {
        this.setFilterToBeTested(testFilter, null);
    }

    /**
     * A null direction wires both pipes: this to the test filter for NEXT, and the test filter to
     * this for PREVIOUS. An existing pipe is relinked with setLinkables rather than replaced, so
     * repeated calls reuse the same pipe objects.
     */
    protected final synchronized void setFilterToBeTested(final Filter testFilter, final Direction direction) throws PipeException {
        if (((direction == null) || direction.equals(Direction.NEXT))) {
            if (this.pipeToNext == null) {
                this.pipeToNext = new SimplePipe(this, testFilter);
            } else {
                this.pipeToNext.setLinkables(this, testFilter);
            }
        }
        if (((direction == null) || direction.equals(Direction.PREVIOUS))) {
            if (this.pipeToPrevious == null) {
                this.pipeToPrevious = new SimplePipe(testFilter, this);
            } else {
                this.pipeToPrevious.setLinkables(testFilter, this);
            }
        }
    }

    /**
     * Closes only the pipes that were created and leaves the fields set. Synchronized with
     * setFilterToBeTested, so closing never interleaves with wiring.
     */
    protected final synchronized void closePipes() {
        if (this.pipeToNext != null) {
            this.pipeToNext.close();
        }
        if (this.pipeToPrevious != null) {
            this.pipeToPrevious.close();
        }
    }

    /**
     * A part of zero or below gives testName.inp, and a positive part gives testName_part.inp, for
     * example ("login", 3) becomes inp/login_3.inp.
     */
    protected final File getInputFile(final String testName, final int testPart) {
        return ((testPart <= 0) ? new File(this.getInputDirectory(), String.format("%1$s.%2$s", testName, INPUT_EXTENSION)) :
            new File(this.getInputDirectory(), String.format("%1$s_%2$s.%3$s", testName, testPart, INPUT_EXTENSION)));
    }

    /**
     * A non-empty suffix is inserted after an underscore; a null or empty suffix gives the plain
     * name.
     */
    protected final File getInputFile(final String testName, final String suffix) {
        return (((suffix != null) && (suffix.length() > 0)) ?
            new File(this.getInputDirectory(), String.format("%1$s_%2$s.%3$s", testName, suffix, INPUT_EXTENSION)) :
            new File(this.getInputDirectory(), String.format("%1$s.%2$s", testName, INPUT_EXTENSION)));
    }

    /**
     * Same naming rule as getInputFile with a suffix, but under the reference directory and with
     * the ref extension.
     */
    protected final File getReferenceFile(final String testName, final String suffix) {
        return (((suffix == null) || (suffix.length() <= 0)) ?
            new File(this.getReferenceDirectory(), String.format("%1$s.%2$s", testName, REFERENCE_EXTENSION)) :
            new File(this.getReferenceDirectory(), String.format("%1$s_%2$s.%3$s", testName, suffix, REFERENCE_EXTENSION)));
    }

    protected final void clearDocumentsFromPrevious() {
        this.documentsFromPrevious.clear();
    }

    protected final void clearDocumentsFromNext() {
        this.documentsFromNext.clear();
    }

    protected final void clearDocumentsFromNextAndPrevious() {
        this.clearDocumentsFromNext();
        this.clearDocumentsFromPrevious();
    }

    /**
     * Synchronized so concurrent callers create at most one builder. The factory is
     * namespace-aware, so parsed documents keep namespace URIs for comparison. On
     * ParserConfigurationException the field stays null, null is returned, and the next call tries
     * again.
     */
    private final synchronized DocumentBuilder getDocumentBuilder() {
        if (this.documentBuilder == null) {
            try {
                final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                documentBuilderFactory.setNamespaceAware(true);
                this.documentBuilder = documentBuilderFactory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
            }
        }
        return (this.documentBuilder);
    }

    /**
     * Returns the live list, so changes made by a caller affect later waits and comparisons.
     */
    protected final ArrayList<Document> getDocumentsFromNext() {
        return (this.documentsFromNext);
    }

    protected final ArrayList<Document> getDocumentsFromPrevious() {
        return (this.documentsFromPrevious);
    }

    protected final File getInputDirectory() {
        return (this.inputDirectory);
    }

    protected final File getReferenceDirectory() {
        return (this.referenceDirectory);
    }

    /**
     * Uses at least rather than equals, so extra documents still count as received, and an
     * expectedCount of zero or less is always met.
     */
    protected final boolean haveDocumentsFromNextBeenReceived(final int expectedCount) {
        return (this.documentsFromNext.size() >= expectedCount);
    }

    protected final boolean haveDocumentsFromPreviousBeenReceived(final int expectedCount) {
        return (this.documentsFromPrevious.size() >= expectedCount);
    }

    /**
     * Delegates with part 0, which means the unsuffixed input and reference files, and with
     * warnOnExtraData false.
     */
    protected final void performSimpleTest(
        final String testName,
        final Direction toDirection,
        final Direction fromDirection,
        final Iterable<String> ignoreList,
        final long timeout,
        final boolean printDocuments) throws Exception {
            // Part 0 and warnOnExtraData false are forwarded to the full overload.
            this.performSimpleTest(testName, 0, toDirection, fromDirection, ignoreList, timeout, printDocuments, false);
    }

    protected final void performSimpleTest(
        final String testName,
        final Direction toDirection,
        final Direction fromDirection,
        final Iterable<String> ignoreList,
        final long timeout,
        final boolean printDocuments,
        final boolean warnOnExtraData) throws Exception {
            // Part 0 means the unsuffixed files.
            this.performSimpleTest(testName, 0, toDirection, fromDirection, ignoreList, timeout, printDocuments, warnOnExtraData);
    }

    protected final void performSimpleTest(
        final String testName,
        final int testPart,
        final Direction toDirection,
        final Direction fromDirection,
        final Iterable<String> ignoreList,
        final long timeout,
        final boolean printDocuments) throws Exception {
            // Keeps the given part but passes warnOnExtraData as false.
            this.performSimpleTest(testName, testPart, toDirection, fromDirection, ignoreList, timeout, printDocuments, false);
    }

    protected final void performSimpleTest(
        final String testName,
        final int testPart,
        final Direction toDirection,
        final Direction fromDirection,
        final Iterable<String> ignoreList,
        final long timeout,
        final boolean printDocuments,
        final boolean warnOnExtraData) throws Exception {
            // Waits for a single document, and the comparison reads only index 0 of the chosen
            // list.
            this.sendEventAndWait(testName, testPart, toDirection, fromDirection, 1, timeout);
            this.compareResultWithRef(testName, testPart, fromDirection, ignoreList, printDocuments, warnOnExtraData);
    }

    /**
     * Sends nothing; it waits for one document already triggered by other means, then checks it
     * against the reference for the given part.
     */
    protected final void performOneWayTest(
        final String testName,
        final int testPart,
        final Direction fromDirection,
        final Iterable<String> ignoreList,
        final long timeout,
        final boolean printDocuments,
        final boolean warnOnExtraData) throws Exception {
            // A null fromDirection waits on NEXT, and compareResultWithRef also reads the NEXT
            // list when the direction is not PREVIOUS.
            this.waitForEvents(fromDirection, 1, timeout);
            this.compareResultWithRef(testName, testPart, fromDirection, ignoreList, printDocuments, warnOnExtraData);
    }

    protected final void performOneWayTest(
        final String testName,
        final Direction fromDirection,
        final Iterable<String> ignoreList,
        final long timeout,
        final boolean printDocuments,
        final boolean warnOnExtraData) throws Exception {
            // Part 0 selects the unsuffixed reference file.
            this.performOneWayTest(testName, 0, fromDirection, ignoreList, timeout, printDocuments, warnOnExtraData);
    }

    /**
     * Matches each received document to its reference through the filter id read from the
     * document, so arrival order does not matter. Every document in the chosen list is checked,
     * and the map supplies the test name whose unsuffixed ref file is loaded.
     */
    protected final void compareResultsWithRefs(
        final HashMap<String, String> filterIdToTestNameMap,
        final Direction fromDirection,
        final Iterable<String> ignoreList,
        final boolean printDocuments,
        final boolean warnOnExtraData) throws Exception {
        // Validate the actual data with the predefined reference data.
        final ArrayList<Document> resultDocuments = (Direction.PREVIOUS.equals(fromDirection) ?
            this.getDocumentsFromPrevious() : this.getDocumentsFromNext());
        for (final Document resultDoc: resultDocuments) {
            final String resultFilterId = RequestResponseUtility.getFilterId(resultDoc);
            final String testName = filterIdToTestNameMap.get(resultFilterId);
            final Document referenceDocument = this.getReferenceDocument(testName);
            // Both documents are printed before the comparison, so the output is written whatever
            // the comparison then does.
            if (printDocuments) {
                System.out.println(String.format("======== filterId %1$s %2$s RESULT DOCUMENT ========", resultFilterId, testName));
                System.out.println(XMLUtil.convertDomToString(resultDoc, true, true));
                System.out.println(String.format("======== filterId %1$s %2$s REFERENCE DOCUMENT ========", resultFilterId, testName));
                System.out.println(XMLUtil.convertDomToString(referenceDocument, true, true));
            }
            // The reference is passed first and the received document second, together with the
            // ignore list and the extra-data flag.
            DocumentComparisonUtil.compareDocuments(referenceDocument, resultDoc, ignoreList, warnOnExtraData);
        }
    }

    /**
     * Checks only the first received document from the chosen side. An empty list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    protected final void compareResultWithRef(
        final String testName,
        final int testPart,
        final Direction fromDirection,
        final Iterable<String> ignoreList,
        final boolean printDocuments,
        final boolean warnOnExtraData) throws Exception {
        // Validate the actual data with the predefined reference data.
        final ArrayList<Document> resultDocuments = (Direction.PREVIOUS.equals(fromDirection) ?
            this.getDocumentsFromPrevious() : this.getDocumentsFromNext());
        // A part above zero reads testName_part.ref, and otherwise testName.ref.
        final Document referenceDocument = this.getReferenceDocument(testName, testPart);
        if (printDocuments) {
            System.out.println(String.format("======== %1$s (%2$s) RESULT DOCUMENT ========", testName, testPart));
            System.out.println(XMLUtil.convertDomToString(resultDocuments.get(0), true, true));
            System.out.println(String.format("======== %1$s (%2$s) REFERENCE DOCUMENT ========", testName, testPart));
            System.out.println(XMLUtil.convertDomToString(referenceDocument, true, true));
        }
        DocumentComparisonUtil.compareDocuments(referenceDocument, resultDocuments.get(0), ignoreList, warnOnExtraData);
    }

    /**
     * Pairs reference part k with the document received at index k-1, so documents must arrive in
     * part order. For lastTestPart 3, files _1, _2 and _3 are compared with indexes 0, 1 and 2. A
     * lastTestPart of zero or less compares nothing, and fewer received documents than parts makes
     * get throw IndexOutOfBoundsException.
     */
    protected final void compareResultsWithRef(
        final String testName,
        final int lastTestPart,
        final Direction fromDirection,
        final Iterable<String> ignoreList,
        final boolean printDocuments,
        final boolean warnOnExtraData) throws Exception {
        // Validate the actual data with the predefined reference data.
        final ArrayList<Document> resultDocuments = (Direction.PREVIOUS.equals(fromDirection) ?
            this.getDocumentsFromPrevious() : this.getDocumentsFromNext());
        // Parts start at 1 because the part-0 reference is the unsuffixed file, which this method
        // does not use.
        for (int testPart = 1; testPart <= lastTestPart; ++testPart) {
            final Document referenceDocument = this.getReferenceDocument(testName, testPart);
            if (printDocuments) {
                System.out.println(String.format("======== %1$s (%2$s) RESULT DOCUMENT ========", testName, testPart));
                System.out.println(XMLUtil.convertDomToString(resultDocuments.get(testPart - 1), true, true));
                System.out.println(String.format("======== %1$s (%2$s) REFERENCE DOCUMENT ========", testName, testPart));
                System.out.println(XMLUtil.convertDomToString(referenceDocument, true, true));
            }
            DocumentComparisonUtil.compareDocuments(referenceDocument, resultDocuments.get(testPart - 1), ignoreList, warnOnExtraData);
        }
    }

    /**
     * Compares the first received document with the input file itself. It holds when the document
     * came back equal to what was read from inp, apart from paths in the ignore list.
     */
    protected final void compareResultWithInp(
        final String testName,
        final int testPart,
        final Direction fromDirection,
        final Iterable<String> ignoreList,
        final boolean printDocuments,
        final boolean warnOnExtraData) throws Exception {
        // Validate the actual data with the predefined input data.
        final ArrayList<Document> resultDocuments = (Direction.PREVIOUS.equals(fromDirection) ?
            this.getDocumentsFromPrevious() : this.getDocumentsFromNext());
        // Uses the same part rule as sendEvent, so the document compared is the one that would
        // have been sent for this part.
        final Document inputDocument = this.getInputDocument(testName, testPart);
        if (printDocuments) {
            System.out.println(String.format("======== %1$s (%2$s) RESULT DOCUMENT ========", testName, testPart));
            System.out.println(XMLUtil.convertDomToString(resultDocuments.get(0), true, true));
            System.out.println(String.format("======== %1$s (%2$s) REFERENCE DOCUMENT ========", testName, testPart));
            System.out.println(XMLUtil.convertDomToString(inputDocument, true, true));
        }
        DocumentComparisonUtil.compareDocuments(inputDocument, resultDocuments.get(0), ignoreList, warnOnExtraData);
    }
}
