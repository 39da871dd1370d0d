/*
 * Holds a canonical reference split into a uri and an optional version, and rebuilds the
 * url|version string on demand. Equality and hashing both go by that rebuilt string.
 */
package au.jalrara.ontoserver.util.fhir;

import au.jalrara.ontoserver.util.StringUtils;

import org.hl7.fhir.r4.model.CanonicalType;
import org.hl7.fhir.r4.model.UriType;

/**
 * A canonical reference, url|version, where the version is optional.
 */
public class CanonicalUri {

  private final String uri;
  private final String version;

  public CanonicalUri(CanonicalType canonical) {
    // The split limit of 2 keeps any later bar in the version, so "u|1|x" gives uri "u" and
    // version "1|x"; a value with no bar gives a null version.
    this(canonical.getValue().split("\\|", 2));
  }

  private CanonicalUri(String[] parts) {
    this(parts[0], parts.length > 1 ? parts[1] : null);
  }

  public CanonicalUri(String uri, String version) {
    this.uri = uri;
    // A version that StringUtils.isEmpty accepts is stored as null, so hasVersion and getCanonical
    // treat it as absent.
    this.version = StringUtils.isEmpty(version) ? null : version;
  }

  public String getUri() {
    return uri;
  }

  /**
   * @return the version, or null when there is none
   */
  public String getVersion() {
    return version;
  }

  public boolean hasVersion() {
    return null != version;
  }

  public String getCanonical() {
    return hasVersion() ? uri + "|" + version : uri;
  }

  public UriType getUriType() {
    return new UriType(getCanonical());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CanonicalUri && getCanonical().equals(((CanonicalUri) o).getCanonical());
  }

  @Override
  public int hashCode() {
    return getCanonical().hashCode();
  }

  @Override
  public String toString() {
    return getCanonical();
  }
}
