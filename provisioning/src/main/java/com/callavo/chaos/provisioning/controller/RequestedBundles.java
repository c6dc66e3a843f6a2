package com.callavo.chaos.provisioning.controller;

import com.callavo.chaos.provisioning.ProvisionException;
import com.callavo.chaos.provisioning.Provisioner;
import com.callavo.chaos.provisioning.model.BundleDetails;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The {@code RequestedBundles} class loads in the requested bundles from the bundle configuration XML file
 * (core.xml by default). {@code RequestedBundles} is a singleton class and this is can be
 * accessed by using the method {@link RequestedBundles#getInstance()}. This will return an initialized
 * instance of the class.
 */
public final class RequestedBundles {

  private static final Logger LOGGER = Logger.getLogger(RequestedBundles.class);

  private static final String CORE_XML = "resource/core.xml";

  private static RequestedBundles instance;

  private transient List<BundleDetails> requestedBundleList;

  private transient String xmlLocation;

  private transient boolean forceRefresh = false;

  /**
   * Private constructor used so that the only way to get this class is by using the
   * {@link RequestedBundles#getInstance()} method to access it.
   */
  private RequestedBundles() {
  }

  /**
   * Returns the singleton instance of this class. It will create a new instance if one has not already been
   * created.
   *
   * @return instance of {@code RequestedBundles}
   */
  public static RequestedBundles getInstance() {
    // The logger is a shared static object and serves as the class lock, so concurrent first calls
    // create only one instance.
    synchronized (LOGGER) {
      if (instance == null) {
        instance = new RequestedBundles();
      }
    }

    return instance;

  }

  /**
   * Gets a list of the bundle details that have been requested from the core.xml file (by default). The
   * {@link BundleDetails} object
   * contains all of the essential data that is required at this level.
   *
   * @return a List of {@code BundleDetails}
   * @throws ProvisionException
   *           - if the XML file containing the bundle
   *           information is not found, is not readable, or is not valid XML.
   */
  public List<BundleDetails> getRequestedBundles() throws ProvisionException {

    // Reparses only on first use or after setXMLLocation; otherwise every caller shares the same
    // cached list object.
    if (requestedBundleList == null || forceRefresh) {
      requestedBundleList = getBundleDetailsFromXML();
      // Cleared only after a successful load, so a failed parse leaves the refresh pending and the
      // next call retries.
      forceRefresh = false;
    }

    return requestedBundleList;

  }

  /**
   * Returns the requested bundle with the given symbolic name.
   *
   * @param symbolicName
   *          - the symbolic name of the {@link BundleDetails} you would like to obtain
   * @return bundleDetails, or null if no requested bundle matches
   */
  public BundleDetails getBundleForSymbolicName(String symbolicName) {

    BundleDetails bundleDetails = null;

    try {
      List<BundleDetails> bundles = getRequestedBundles();

      // No break: if several entries share the name, the last one in file order wins.
      for (BundleDetails bundle : bundles) {
        if (bundle.getSymbolicName().equals(symbolicName)) {
          bundleDetails = bundle;
        }
      }

    } catch (ProvisionException e) {
      LOGGER.error("failed to get bundle list for certificate verification");
    }

    return bundleDetails;
  }

  /**
   * Loads the {@link BundleDetails} from the given {@code xmlLocation}.
   *
   * @return List
   * @throws ProvisionException
   */
  private List<BundleDetails> getBundleDetailsFromXML() throws ProvisionException {
    // A new list is built each time, so a reload never mutates the list earlier callers hold.
    List<BundleDetails> requestedBundleList = new ArrayList<BundleDetails>();

    List<Element> bundleList = getBundleListFromXML(getXMLLocation());

    for (Element e : bundleList) {
      BundleDetails details;

      try {
        // Both symbolic-name and activation are mandatory; a missing one makes getAttribute return
        // null, the resulting exception aborts the whole load, and no partial list is returned.
        String symbolicName = e.getAttribute("symbolic-name").getValue();
        boolean activation = e.getAttribute("activation").getBooleanValue();

        // rcv is optional and defaults to false when absent.
        Attribute rcvAttr = e.getAttribute("rcv");
        boolean rcv = false;

        if (null != rcvAttr) {
          rcv = rcvAttr.getBooleanValue();
        }

        // start-level is optional and defaults to 4; a non-integer value fails the whole load.
        Attribute startLevelAttr = e.getAttribute("start-level");
        int startLevel = BundleDetails.DEFAULT_START_LEVEL;

        if (null != startLevelAttr) {
          startLevel = startLevelAttr.getIntValue();
        }

        details = new BundleDetails(symbolicName, activation, rcv, startLevel);

        requestedBundleList.add(details);

        LOGGER.info("Bundle symbolic name: " + details.getSymbolicName() + " auto start: " + details.isAutoStart()
            + "  --> has been added to the required bundles list");

      } catch (Exception ex) {
        throw new ProvisionException(ex);
      }

    }
    return requestedBundleList;
  }

  /**
   * Gets the location of the bundle configuration XML file, falling back to the default (core.xml).
   *
   * @return The locations
   */
  public String getXMLLocation() {
    // The default is resolved through the Provisioner class, so it is relative to that package
    // rather than to this one.
    return (null != xmlLocation) ? xmlLocation : Provisioner.class.getResource(CORE_XML).getFile();
  }

  /**
   * Sets the location of the bundle configuration XML.
   *
   * @param xmlLocation
   *          the location of the XML
   */
  public void setXMLLocation(String xmlLocation) {

    this.xmlLocation = xmlLocation;

    // Makes the next getRequestedBundles call reparse the new file instead of returning the cached
    // list.
    forceRefresh = true;

  }

  /**
   * Returns a List of bundles Elements from the core.xml
   *
   * @param xmlLocation The xmlLocation
   * @return A list of 'bundle' objects from the core.xml
   * @throws ProvisionException Thrown if there is a problem getting the xml.
   */
  @SuppressWarnings("unchecked")
  private List<Element> getBundleListFromXML(String xmlLocation) throws ProvisionException {

    Document document = getBundleConfigXML(xmlLocation);
    List<?> elementList = document.getRootElement().getChildren("bundle");
    List<Element> bundleList = new ArrayList<Element>();
    // getChildren returns a raw list; only Element entries are kept so the later cast is sound.
    for (int i = 0; i < elementList.size(); i++) {
      if (elementList.get(i) instanceof Element) {
        bundleList.add((Element) elementList.get(i));
      }
    }

    return bundleList;
  }

  /**
   * Build a document representing the bundle configuration (default:core.xml)
   *
   * @param xmlLocation The location of the xml resource file.
   * @return document The contents of the file as a Document object.
   * @throws ProvisionException
   */
  private Document getBundleConfigXML(String xmlLocation) throws ProvisionException {
    SAXBuilder builder = new SAXBuilder();
    /* Do not resolve external entities or DTDs */
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    // These features must be set before build, otherwise the parser can fetch entities or DTDs
    // named in the file.
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    // The location is read as a classpath resource relative to this class, not as a file-system
    // path.
    InputStream bundleConfigFile = this.getClass().getResourceAsStream(xmlLocation);
    if (bundleConfigFile == null) {
      throw new ProvisionException("The Bundle Configuration could not be found.");
    }

    Document document = null;
    try {
      document = builder.build(bundleConfigFile);
    } catch (Exception e1) {
      // Parse errors are only logged here; the null check below turns them into a
      // ProvisionException without the cause.
      LOGGER.info("The Bundle Configuration could not be read.", e1);
    }

    if (document == null) {
      throw new ProvisionException("The Bundle Configuration is not valid.");
    }
    return document;
  }

}
