package com.callavo.chaos.provisioning.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osgi.framework.Version;
import org.osgi.service.obr.Requirement;
import org.osgi.service.obr.Resource;

/**
 * Identity is symbolic name plus version only; URL, start settings, requirements and dependencies
 * are ignored by equals and hashCode, so instances serve as map and set keys while those other
 * fields change.
 */
@SuppressWarnings("checkstyle:designforextension")
public class BundleDetails
{
    /**
     * DEFAULT_START_LEVEL.
     */
    public static final int DEFAULT_START_LEVEL = 4;

    /**
     * symbolicName.
     */
    private transient String symbolicName;

    /**
     * version.
     */
    private transient Version version;

    /**
     * dependencies ignores version.
     */
    private final transient Set<String> bundleDependencies;

    /**
     * autoStart.
     */
    private transient boolean autoStart = false;

    /**
     * startLevel.
     */
    private transient int startLevel = DEFAULT_START_LEVEL;

    /**
     * performCertificateValidation.
     */
    private transient boolean performCertificateValidation = false;

    /**
     * url.
     */
    private transient URL url;

    /**
     * requirements.
     */
    private final transient List<Requirement> requirements;

    /**
     * resolved against.
     */
    private final transient Set<BundleDetails> resolvedAgainst = new HashSet<>();

    /**
     * Construct an instance of the bundle details.
     *
     * @param symbolicName   the symbolic name.
     * @param version        the version.
     */
    public BundleDetails(final String symbolicName,
                         final Version version)
    {
        // Both collections are created before the setters run, so a rejected name or version
        // throws from a constructor without leaving half-built collections behind.
        requirements = new ArrayList<>();
        bundleDependencies = new HashSet<>();
        setSymbolicName(symbolicName);
        setVersion(version);
    }

    /**
     * Construct an instance of the bundle details.
     *
     * @param symbolicName   the symbolic name.
     * @param version        the version.
     */
    public BundleDetails(final String symbolicName,
                         final String version)
    {
        requirements = new ArrayList<>();
        bundleDependencies = new HashSet<>();
        setSymbolicName(symbolicName);
        // Version.parseVersion turns null or an empty string into version 0.0.0, so only a
        // malformed string fails here.
        setVersion(Version.parseVersion(version));
    }

    /**
     * Construct an instance of the bundle details.
     *
     * @param symbolicName   the symbolic name.
     * @param autoStart      whether the bundle is started automatically.
     */
    public BundleDetails(final String symbolicName,
                         final boolean autoStart,
                         final boolean performCertificateValidation,
                         final int startLevel)
    {
        requirements = new ArrayList<>();
        bundleDependencies = new HashSet<>();
        setSymbolicName(symbolicName);
        // With no version given, every bundle built this way shares version 0.0.0, so two of them
        // with the same name are equal.
        setVersion(new Version(0, 0, 0));
        setAutoStart(autoStart);
        setStartLevel(startLevel);
        setPerformCertificateValidation(performCertificateValidation);
    }

    /**
     * instantiates a new bundle details.
     *
     * @param resource
     *            the resource
     */
    public BundleDetails(final Resource resource)
    {
        this.requirements = new ArrayList<>();
        this.bundleDependencies = new HashSet<>();
        // Throws IllegalArgumentException if the resource has no symbolic name or no version.
        this.setSymbolicName(resource.getSymbolicName());
        this.setVersion(resource.getVersion());
    }

    /**
     * Gets the symbolic name.
     *
     * @return the symbolic name
     */
    public final String getSymbolicName()
    {
        return this.symbolicName;
    }

    /**
     * Sets the symbolic name.
     *
     * @param symname
     *            the new symbolic name
     */
    public final void setSymbolicName(final String symname)
    {
        validateSymbolicName(symname);
        this.symbolicName = symname;
    }

    /**
     * Validate.
     *
     * @param symname the symname
     */
    private void validateSymbolicName(final String symname)
    {
        // Rejects both null and the empty string, although the message mentions only null.
        if (symname == null || "".equals(symname))
        {
            throw new IllegalArgumentException("Bundle Symbolic Name cannot be null");
        }
    }

    /**
     * Gets the version.
     *
     * @return the version
     */
    public final Version getVersion()
    {
        return this.version;
    }

    /**
     * Sets the version.
     *
     * @param ver
     *            the new version
     */
    public final void setVersion(final Version ver)
    {
        validateVersion(ver);
        this.version = ver;
    }

    /**
     * Validate.
     *
     * @param ver the ver
     */
    private void validateVersion(final Version ver)
    {
        if (ver == null)
        {
            throw new IllegalArgumentException("Bundle Version cannot be null");
        }
    }

    /**
     * Gets the url.
     *
     * @return the url
     */
    public final URL getUrl()
    {
        return this.url;
    }

    /**
     * Sets the url.
     *
     * @param url
     *            the new url
     */
    public final void setUrl(final URL url)
    {
        validateURL(url);
        this.url = url;
    }

    /**
     * Validate URL.
     *
     * @param url the url
     */
    private void validateURL(final URL url)
    {
        if (url == null)
        {
            // A URL can be set but never cleared; until set, getUrl returns null.
            throw new IllegalArgumentException("The url of bundle should be not null");

        }
    }

    /**
     * Checks if is auto start.
     *
     * @return true, if is auto start
     */
    public final boolean isAutoStart()
    {
        return this.autoStart;
    }

    /**
     * Sets the auto start.
     *
     * @param autoStart
     *            the new auto start
     */
    public final void setAutoStart(final boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    /**
     * Gets the start level.
     *
     * @return the start level
     */
    public final int getStartLevel()
    {
        return this.startLevel;
    }

    /**
     * Sets the start level.
     *
     * @param startLevel
     *            the new start level
     */
    public final void setStartLevel(final int startLevel)
    {
        this.startLevel = startLevel;
    }

    /**
     * Sets the perform certificate validation.
     *
     * @param performCertificateValidation
     *            the new perform certificate validation
     */
    public final void setPerformCertificateValidation(final boolean performCertificateValidation)
    {
        this.performCertificateValidation = performCertificateValidation;
    }

    /**
     * Checks if is perform certificate validation.
     *
     * @return true, if is perform certificate validation
     */
    public final boolean isPerformCertificateValidation()
    {
        return performCertificateValidation;
    }

    /**
     * Checks if is all dependencies resolved.
     *
     * @return true, if is all dependencies resolved
     */
    public final boolean areAllDependenciesResolved()
    {
        // True once every requirement has been removed; a bundle with no requirements counts as
        // resolved from the start.
        return this.requirements.isEmpty();
    }

    /**
     * Gets the bundle dependencies.
     *
     * @return the bundle dependencies
     */
    public final Set<String> getBundleDependencies()
    {
        // Returns the live set, so callers' changes go straight into this bundle's dependencies.
        return this.bundleDependencies;
    }

    /**
     * Add bundle dependencies.
     *
     * @param dependencies
     *            the dependencies
     */
    public final void addBundleDependency(final List<String> dependencies)
    {
        // A null list is ignored; names already present are kept once because the target is a set.
        if (dependencies != null)
        {
            this.bundleDependencies.addAll(dependencies);
        }
    }

    /**
     * Add bundle dependencies.
     *
     * @param dependency
     *            the dependency
     */
    public final void addBundleDependency(final String dependency)
    {
        if (dependency != null)
        {
            this.bundleDependencies.add(dependency);
        }
    }

    /**
     * Removes the dependency.
     *
     * @param dependency
     *            the dependency
     */
    public final void removeDependency(final String dependency)
    {
        if (dependency != null)
        {
            this.bundleDependencies.remove(dependency);
        }
    }

    /**
     * Requirements.
     *
     * @return the list
     */
    public final List<Requirement> getRequirements()
    {
        // Returns the live list; clearing it marks every requirement satisfied.
        return this.requirements;
    }

    /**
     * Sets the requirements.
     *
     * @param reqs
     *            the new requirements
     */
    public final void setRequirements(final Requirement[] reqs)
    {
        // A null array leaves the current requirements in place, but any other array, even an
        // empty one, replaces them.
        if (reqs != null)
        {
            this.requirements.clear();
            for (Requirement r : reqs)
            {
                requirements.add(r);
            }
        }
    }

    /**
     * Removes the requirement.
     *
     * @param req
     *            the req
     * @return true, if successful
     */
    public final boolean removeRequirement(final Requirement req)
    {
        if (req != null)
        {
            // Removes only the first equal entry, so a duplicate requirement stays until removed
            // again.
            return requirements.remove(req);
        }
        return false;
    }

    /**
     * Checks if is resolved against bundle.
     *
     * @param bundleDetails
     *            the bundle details
     * @return true, if is resolved against bundle
     */
    public final boolean isResolvedAgainstBundle(final BundleDetails bundleDetails)
    {
        return this.resolvedAgainst.contains(bundleDetails);
    }

    /**
     * Sets the resolved against bundle.
     *
     * @param bundleDetails
     *            the new resolved against bundle
     */
    public final void setResolvedAgainstBundle(final BundleDetails bundleDetails)
    {
        // Relies on equals and hashCode, so a different instance with the same name and version
        // counts as already resolved against.
        this.resolvedAgainst.add(bundleDetails);
    }

    @Override
    public final boolean equals(final Object obj)
    {
        boolean rc = false;
        if (obj instanceof BundleDetails)
        {
            BundleDetails other = (BundleDetails) obj;
            // Both getters always return non-null values because the setters reject null, so no
            // null check is needed.
            rc = this.getSymbolicName().equals(other.getSymbolicName())
                    && this.getVersion().equals(other.getVersion());
        }
        return rc;
    }

    @Override
    public final int hashCode()
    {
        // Example: name "a.b" with version 1.0.0 hashes the string "a.b1.0.0"; it agrees with
        // equals since both use the same two fields.
        return (this.getSymbolicName() + this.getVersion().toString()).hashCode();
    }
}
