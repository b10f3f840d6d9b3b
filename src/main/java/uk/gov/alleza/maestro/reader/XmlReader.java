/*
 * Turns a plan XML file into a PerformanceTestSuite. parse reads the root element and hands each
 * element child to PerformanceTestFactory by its element name. For every test it gets back, it
 * builds a PerformanceTestContext from that test's setup, monitoring, cleanup, requirements,
 * graphs and tables sections, then attaches fresh results and adds the test to the suite. The
 * private helpers walk one or two levels of named child elements and run a factory over each node,
 * dropping nulls, so a missing section gives an empty list. Graph parsing recurses, because a
 * composite graph's axis elements go through the same graph parser.
 */
package uk.gov.alleza.maestro.reader;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import uk.gov.alleza.maestro.common.util.MapUtils;
import uk.gov.alleza.maestro.condition.PerformanceTestCondition;
import uk.gov.alleza.maestro.config.PerformanceTestSuite;
import uk.gov.alleza.maestro.exec.SingleCommandLine;
import uk.gov.alleza.maestro.graph.PerformanceTestGraph;
import uk.gov.alleza.maestro.monitor.Monitor;
import uk.gov.alleza.maestro.monitor.MonitorFactory;
import uk.gov.alleza.maestro.results.PerformanceTestResults;
import uk.gov.alleza.maestro.table.PerformanceTestTable;
import uk.gov.alleza.maestro.test.PerformanceTest;
import uk.gov.alleza.maestro.test.PerformanceTestContext;
import uk.gov.alleza.maestro.test.PerformanceTestFactory;

/**
 * Reads a plan: one child element of the root per test, named by its type, holding the test's own
 * parameters and its setup, monitoring, cleanup, requirements, graphs and tables.
 */
public class XmlReader {
	/**
	 * Path of the plan, handed to java.io.File as given, so a relative path resolves against the
	 * working directory.
	 */
	String xmlFile;

	public XmlReader(String xmlFile) {
		this.xmlFile = xmlFile;
	}

	/**
	 * The internal DTD's entities are expanded. What a factory answers null for is left out.
	 */
	public PerformanceTestSuite parse() {
		Node root;
		try {
			// Any parser-setup, XML or I/O failure becomes the unchecked XmlReaderException,
			// carrying the file name and the cause's message; the cause object itself is not
			// passed on.
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFile)).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new XmlReaderException("Cannot read plan " + xmlFile + ": " + e.getMessage());
		}

		PerformanceTestSuite performanceTestSuite = new PerformanceTestSuite();
		// A null name takes every element child of the root whatever its tag, skipping the text
		// and comment nodes between them.
		for (Node testNode : getChildElements(root, null)) {
			PerformanceTest performanceTest = PerformanceTestFactory.create(testNode.getNodeName(), testNode);
			if (performanceTest != null) {
				PerformanceTestContext performanceTestContext = new PerformanceTestContext();
				// Sections are found by name directly beneath the test element. Repeated sections,
				// such as two setup elements, are merged in document order.
				performanceTestContext.addTestSetupScripts(parseCommands(testNode, "setup"));
				performanceTestContext.addMonitoring(parseMonitoring(testNode));
				performanceTestContext.addTestCleanupScripts(parseCommands(testNode, "cleanup"));
				performanceTestContext.addRequirements(parseRequirements(testNode));
				// Graphs alone are handed over as the list of graphs elements rather than the test
				// node, because parseGraphs is also reused on a composite graph's axis1 and axis2
				// elements.
				performanceTestContext.addGraphs(parseGraphs(getChildElements(testNode, "graphs")));
				performanceTestContext.addTables(parseTables(testNode));
				performanceTest.setPerformanceTestContext(performanceTestContext);
				// Each test gets its own new results object, so nothing is shared between tests of
				// the same suite.
				performanceTest.setPerformanceTestResults(new PerformanceTestResults());
				performanceTestSuite.addPerformanceTest(performanceTest);
			}
		}
		return performanceTestSuite;
	}

	/**
	 * The element children of each parent, all of them or only those with the given name.
	 */
	private static List<Node> getChildElements(List<Node> parents, String name) {
		// Children come out grouped by parent, in the order of the parents list, and in document
		// order within each parent.
		List<Node> children = new LinkedList<Node>();
		for (Node parent : parents) {
			NodeList nodeList = parent.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				// A null name acts as a wildcard; otherwise the tag must match exactly, case
				// included.
				if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || node.getNodeName().equals(name))) {
					children.add(node);
				}
			}
		}
		return children;
	}

	private static List<Node> getChildElements(Node parent, String name) {
		// List.of throws NullPointerException for a null parent.
		return getChildElements(List.of(parent), name);
	}

	/**
	 * What the factory makes of each node, less its nulls.
	 */
	private static <T> List<T> createEach(List<Node> nodes, Function<Node, T> factory) {
		List<T> created = new LinkedList<T>();
		for (Node node : nodes) {
			// An exception thrown by the factory is not caught here, so it aborts the whole parse.
			T item = factory.apply(node);
			if (item != null) {
				created.add(item);
			}
		}
		return created;
	}

	private static List<SingleCommandLine> parseCommands(Node testNode, String section) {
		// Each command element's text content, trimmed of surrounding spaces and newlines, becomes
		// one SingleCommandLine. getTextContent also joins the text of any nested elements.
		return createEach(getChildElements(getChildElements(testNode, section), "command"),
				commandNode -> new SingleCommandLine(commandNode.getTextContent().trim()));
	}

	private static List<Monitor> parseMonitoring(Node testNode) {
		List<Monitor> monitors = new LinkedList<Monitor>();
		// The host element's attributes are read once and shared by every monitor element beneath
		// it; the monitor element's own name, such as VmstatMonitor, chooses the kind of monitor.
		for (Node hostNode : getChildElements(getChildElements(testNode, "monitoring"), "host")) {
			Map<String, String> hostInformation = MapUtils.parseFromXmlNodeAttributes(hostNode);
			monitors.addAll(createEach(getChildElements(hostNode, null),
					monitorNode -> MonitorFactory.create(hostInformation, monitorNode.getNodeName(), MapUtils.parseFromXmlNodeAttributes(monitorNode))));
		}
		return monitors;
	}

	private static List<PerformanceTestCondition> parseRequirements(Node testNode) {
		return createEach(getChildElements(getChildElements(testNode, "requirements"), "requirement"),
				requirementNode -> PerformanceTestCondition.create(MapUtils.parseFromXmlNodeAttributes(requirementNode)));
	}

	private static List<PerformanceTestGraph> parseGraphs(List<Node> parents) {
		return createEach(getChildElements(parents, "graph"), XmlReader::parseGraph);
	}

	/**
	 * A graph with a type stands alone; one with a label only is a composite of the graphs in its
	 * axis1 and axis2 elements.
	 */
	private static PerformanceTestGraph parseGraph(Node graphNode) {
		Map<String, String> attributes = MapUtils.parseFromXmlNodeAttributes(graphNode);
		if (PerformanceTestGraph.isStandAloneGraph(attributes)) {
			return PerformanceTestGraph.create(attributes);
		} else if (PerformanceTestGraph.isCompositeGraph(attributes)) {
			// The thresholds default to 0 when absent, so threshold1="80" alone gives 80.0 and
			// 0.0, while a non-numeric threshold throws NumberFormatException out of parse. The
			// axis graphs go back through parseGraphs, so they may themselves be composites.
			return PerformanceTestGraph.createCompositeGraph(attributes.get("label"),
					parseGraphs(getChildElements(graphNode, "axis1")),
					parseGraphs(getChildElements(graphNode, "axis2")),
					Double.parseDouble(attributes.getOrDefault("threshold1", "0")),
					Double.parseDouble(attributes.getOrDefault("threshold2", "0")));
		}
		// A graph that is neither kind gives null, which createEach drops, so it is skipped
		// without an error.
		return null;
	}

	private static List<PerformanceTestTable> parseTables(Node testNode) {
		return createEach(getChildElements(getChildElements(testNode, "tables"), "table"),
				tableNode -> PerformanceTestTable.create(MapUtils.parseFromXmlNodeAttributes(tableNode)));
	}
}
