/*
 * Keeps properties in a DOM tree under a Configuration root, optionally backed by an XML file
 * named through setConfig or the bn.sensorserver.props system property. getInstance builds one
 * shared instance lazily, and setConfig only takes effect before that first call. getProperty
 * walks a slash-separated path, creating missing elements with value and default attributes, and
 * returns a Property that reads and writes the live node. With a file, a Swing timer polls its
 * modification time and merges changed values into the tree, and a shutdown hook writes the tree
 * out through save.
 */
package com.valviTec.filterbuilder;

import com.valviTec.commons.exception.XMLException;
import com.valviTec.commons.logging.BNLogger;
import com.valviTec.commons.logging.BNLoggerFactory;
import com.valviTec.commons.util.XMLUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.Timer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements ActionListener so the watchdog Timer can call actionPerformed on each tick.
 */
public class PropertyStorage implements ActionListener {
  private static final String VALUE_ATTR = "value";
  private static final String DEFAULT_ATTR = "default";
  
  private static PropertyStorage instance = null;
  /**
   * Null until setConfig or the constructor fills it; once set, setConfig refuses any new name.
   */
  private static String propsFilename = null;
  /**
   * Timer period in milliseconds; setConfig overrides it, and releaseInstance restores 10000 only
   * for a file-backed instance.
   */
  private static int watchDogInterval = 10000; // millisecond
  private static final BNLogger logger = BNLoggerFactory.getLogger(PropertyStorage.class);

  /**
   * Registered only when a file backs the storage, so the tree is written once more when the JVM
   * exits; releaseInstance removes it.
   */
  private final Thread shutDownHook =
      new Thread("PropertyStorage.shutDownHook") {
        @Override
        public void run() {
          save();
        }
      };

  /**
   * Root document; getProperty and save also lock on it while reading or changing the tree.
   */
  private Document properties = null;
  private File propsFile = null;
  private Timer watchDogTimer;
  /**
   * File time as last written or read; the timer reloads only when the file's own time is newer.
   */
  private long propsFileLastModifiedAt = 0;
  private DocumentBuilderFactory docFactory;
  private DocumentBuilder docBuilder;

  /**
   * Parses the file if it exists, or creates the file from an empty tree if not. It falls back to
   * memory only when no name is given or the file cannot be created or read.
   */
  protected PropertyStorage() {
    final String errorStr = "PropertiesKeeper: could not load properties";
    try {
      // A name set through setConfig takes precedence over the system property.
      if (propsFilename == null) {
        propsFilename = System.getProperty("bn.sensorserver.props");
      }
      docFactory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs when reading the properties file
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      docBuilder = docFactory.newDocumentBuilder();

      // An empty name counts as none: propsFile stays null, so nothing below starts the timer or
      // the hook.
      if (propsFilename != null && propsFilename.length() > 0) {
        propsFile = new File(propsFilename);
      } else {
        createEmptyStorage();
        if (logger.isFatalEnabled()) {
          logger.fatal("No props file specified - properties will not be persistant stored");
        }
      }
      if (propsFile != null) {
        if (!propsFile.exists()) {
          createEmptyStorage();
          // createNewFile returning false and throwing IOException both end in memory-only storage
          // with propsFile reset to null.
          boolean created = false;
          try {
            created = propsFile.createNewFile();
          } catch (IOException e1) {
          }
          if (created) {
            createFileStorage();
          } else {
            logger.error("Parth '"+propsFilename + "' isen't parsebel");
            logger.error("Continue Running on Memory PropertyStorage");
            propsFile = null;
          }
        } else {
          properties = docBuilder.parse(propsFile);
        }

        // Only a usable file starts the watchdog and registers the hook, which is why
        // releaseInstance checks propsFile before stopping the timer.
        if (null != propsFile) {
          propsFileLastModifiedAt = propsFile.lastModified();
          watchDogTimer = new Timer(watchDogInterval, this);
          watchDogTimer.start();
          Runtime.getRuntime().addShutdownHook(shutDownHook);
        }
      }
    } catch (SAXException e) {
      // An unparsable or unreadable file is replaced in memory by an empty tree, and the storage
      // stays in memory only: no timer or shutdown hook is registered, and save leaves the file.
      if (logger.isFatalEnabled()) {
        logger.fatal(errorStr, e);
      }
      createEmptyStorage();
      propsFile = null;
    } catch (IOException e) {
      if (logger.isFatalEnabled()) {
        logger.fatal(errorStr, e);
      }
      createEmptyStorage();
      propsFile = null;
    } catch (ParserConfigurationException e) {
      if (logger.isFatalEnabled()) {
        logger.fatal(errorStr, e);
      }
      // No file is read in this case, so a plain builder serves the empty in-memory tree.
      try {
        docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      } catch (ParserConfigurationException e1) {
      }
      createEmptyStorage();
    }
    if (logger.isInfoEnabled()) {
      logger.info(
          "Proberty Storage running. WatchDog timer interval is " + watchDogInterval + " ms");
    }
  }

  /**
   * Writes the fresh empty tree into the newly created file and records the file's time, so the
   * first timer tick does not reload it. Failures are only logged.
   */
  private void createFileStorage() {
    String xml = null;
    try {
      xml = new String(XMLUtil.convertDomToBytes(properties));
      propsFile.createNewFile();
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(propsFile))) {
        writer.write(xml);
      }
      propsFileLastModifiedAt = propsFile.lastModified();
    } catch (XMLException e) {
      if (logger.isErrorEnabled()) {
        logger.error("XML parse error");
      }
    } catch (IOException e) {
      if (logger.isErrorEnabled()) {
        logger.error("File '" + propsFilename +"' not accessible");
      }
    }
  }

  /**
   * Replaces the tree with a document holding just a Configuration root, which getProperty takes
   * as the starting node for every path.
   */
  private void createEmptyStorage() {
    properties = docBuilder.newDocument();
    Element element = properties.createElement("Configuration");
    properties.appendChild(element);
  }

  /**
   * Takes a file name and timer period only before the first getInstance, and only once until
   * releaseInstance; otherwise it logs and returns false. Example: setConfig("a.xml", 5000) then
   * getInstance() opens a.xml with a 5000 ms timer.
   */
  public static boolean setConfig(String filename, int interval) {
    boolean res = false;
    if (instance == null && propsFilename == null) {
      watchDogInterval = interval;
      propsFilename = filename;
      res = true;
    } else {
      if (logger.isWarnEnabled()) {
        logger.warn(
            "Could not assign props file as file '"
                + propsFilename
                + "' is already loaded and in use");
      }
    }
    return res;
  }

  /**
   * Synchronized so concurrent first calls still build a single instance.
   */
  public static synchronized PropertyStorage getInstance() {
    if (instance == null) {
      instance = new PropertyStorage();
    }
    return instance;
  }

  /**
   * For a file-backed instance, stops the timer and removes the shutdown hook, then clears the
   * static state so setConfig and getInstance can start afresh. The tree is not saved here.
   */
  protected static void releaseInstance() {
    if (instance != null && instance.propsFile != null) {
      Runtime.getRuntime().removeShutdownHook(instance.shutDownHook);
      watchDogInterval = 10000;
      instance.watchDogTimer.stop();
      instance.propsFile = null;
    }
    propsFilename = null;
    instance = null;
  }

  /**
   * Missing elements along the path are created; the last one gets an empty value and default.
   */
  public Property getProperty(String path) {
    return getProperty(path, "");
  }
  
  /**
   * The default also becomes the value, but only for a leaf that does not exist yet; an existing
   * leaf keeps its attributes because assignAllways is false here.
   */
  public Property getProperty(String path, String defaultValue) {
    return getProperty(path, defaultValue, defaultValue, false);
  }
  
  /**
   * Walks the path one element name at a time from the root element, appending each missing step;
   * only the last step gets value and default. assignAllways also overwrites an existing leaf.
   * Example: on an empty tree, "/net/port" with default "80" adds net under the root and port
   * under net, with value="80" and default="80".
   */
  private Property getProperty(String path, String defaultValue, String value, boolean assignAllways) {
    synchronized (properties) {
      // Only slash-led segments of letters, digits, underscore, dot and dash pass. An empty path
      // or a trailing slash fails the match and gives null.
      if (path.matches("(/[a-zA-Z0-9_.-]+)+")) {
        StringTokenizer xpath = new StringTokenizer(path, "/");
        Node node = properties.getFirstChild();
        while (xpath.hasMoreTokens()) {
          String tag = xpath.nextToken();
          Node child = getNextChild(tag, node);
          if (child != null) {
            if (!xpath.hasMoreTokens()) {
              if (assignAllways) {
                Element e = (Element)child;
                e.setAttribute(VALUE_ATTR, value);
                e.setAttribute(DEFAULT_ATTR, defaultValue);
              }
              return new Property(child, path);
            }
            node = child;
          } else {
            Element newChild = properties.createElement(tag);
            if (!xpath.hasMoreTokens()) {
              newChild.setAttribute(VALUE_ATTR, value);
              newChild.setAttribute(DEFAULT_ATTR, defaultValue);
            }
            node.appendChild(newChild);
            node = newChild;
          }
        }
        // Reached only when the last step was just created, so node is the new leaf element.
        return new Property(node, path);
      } else {
        if (logger.isWarnEnabled()) {
          logger.warn("Path contains illegal character(s): '" + path + "'");
        }
        return null;
      }
    }
  }

  /**
   * Returns the first element child with exactly that name; later siblings with the same name are
   * never reached.
   */
  private Node getNextChild(String name, Node topNode) {
    if (topNode == null) {
      return null;
    }
    NodeList nodes = topNode.getChildNodes();
    Node node = null;
    for (int i = 0; i < nodes.getLength(); i++) {
      node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
        return node;
      }
    }
    return null;
  }

  /**
   * Rewrites the whole file from the tree. The lock on this keeps a save apart from a reload in
   * actionPerformed. The new file time is recorded so the watchdog does not re-read the storage's
   * own write.
   */
  public void save() {
    synchronized (this) {
      if (null != propsFile) {
        try {
          String xml;
          // getProperty changes the tree under this lock, so it is not serialized mid-change.
          synchronized (properties) {
            xml = new String(XMLUtil.convertDomToBytes(properties));
          }
          // Delete then recreate gives a fresh file to write; any IOException is logged, not
          // thrown.
          if (propsFile.exists()) {
            propsFile.delete();
          }
          propsFile.createNewFile();

          try (BufferedWriter writer = new BufferedWriter(new FileWriter(propsFile))) {
            writer.write(xml);
          }
          propsFileLastModifiedAt = propsFile.lastModified();
          if (logger.isInfoEnabled()) {
            logger.info("PropertyStorage saved");
          }
        } catch (IOException e) {
          if (logger.isFatalEnabled()) {
            logger.fatal("Could not save properties", e);
          }
        } catch (XMLException e) {
          if (logger.isFatalEnabled()) {
            logger.fatal("XML parse error", e);
          }
        }
      }
    }
  }

  /**
   * Starts from the root element with an empty path, so its children get paths such as "/net", the
   * same form getProperty expects.
   */
  private void extractAndAssign(Node parentNode) {
    extractAndAssign("", parentNode);
  }

  /**
   * Copies each element with exactly two attributes into the live tree by path, overwriting value
   * and default, then recurses into its children. Example: a reloaded file holding net containing
   * port value="81" default="80" skips /net, which has no attributes, and sets /net/port to 81.
   */
  private void extractAndAssign(String parentPath, Node parentNode) {
    NodeList nodes = parentNode.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        String nodePath = parentPath + "/" + node.getNodeName();
        if (node.getAttributes().getLength() == 2) {
          Element e = (Element)node;
          String value = e.getAttribute(VALUE_ATTR);
          String defaultValue = e.getAttribute(DEFAULT_ATTR);
          getProperty(nodePath, defaultValue, value, true);
        }
        extractAndAssign(nodePath, node);
      }
    }
  }

  /**
   * Called on each timer tick. A newer file is parsed and merged; elements missing from the file
   * stay in memory. The time is updated even after a failed parse, so a broken file is retried
   * only once it changes again.
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    if (propsFileLastModifiedAt < propsFile.lastModified()) {
      synchronized (this) {
        if (logger.isInfoEnabled()) {
          logger.info("Property file '" + propsFilename + "' updated...");
        }
        try {
          Document tempProperties = docBuilder.parse(propsFile);
          extractAndAssign(tempProperties.getFirstChild());
        } catch (SAXException e) {
          if (logger.isErrorEnabled()) {
            logger.error("Could not re-load properties", e);
          }
        } catch (IOException e) {
          if (logger.isErrorEnabled()) {
            logger.error("Could not re-load properties", e);
          }
        }
        propsFileLastModifiedAt = propsFile.lastModified();
      }
    }
  }

  /**
   * Live view of one element: setValue and the getters act on the DOM node itself, so changes show
   * in other views of the same path and are saved with the tree. Equality and hash use only the
   * path.
   */
  public class Property {
    private Element propNode;
    private String nodePath;

    /**
     * Casts to Element; getProperty only ever passes element nodes found or created along the
     * path.
     */
    protected Property(Node node, String path) {
      propNode = (Element)node;
      nodePath = path;
    }

    public Property(Element node, String path) {
      propNode = node;
      nodePath= path;
    }
    
    public String getName() {
      return propNode.getNodeName();
    }

    public String getPath() {
      return nodePath;
    }
    
    public String getValue() {
      String value = propNode.getAttribute(VALUE_ATTR);
      return (value == null ? "" : value);
    }

    /**
     * Changes only the in-memory node; a file, if any, is written by save.
     */
    public void setValue(String value) {
      propNode.setAttribute(VALUE_ATTR, value);
    }

    public String getDefaultValue() {
      String defaultValue = propNode.getAttribute(DEFAULT_ATTR);
      return (defaultValue == null ? "" : defaultValue);
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof Property) {
        return nodePath.equals(((Property) o).nodePath);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return nodePath.hashCode();
    }
  }
}
