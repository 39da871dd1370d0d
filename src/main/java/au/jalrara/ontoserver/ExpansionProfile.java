package au.jalrara.ontoserver;

import au.jalrara.ontoserver.exceptions.UnprocessableEntityException;
import au.jalrara.ontoserver.query.SupplementMap;
import au.jalrara.ontoserver.util.fhir.CanonicalUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Locale.LanguageRange;
import java.util.Map;

import org.hl7.fhir.r4.model.BooleanType;
import org.hl7.fhir.r4.model.CanonicalType;
import org.hl7.fhir.r4.model.CodeType;
import org.hl7.fhir.r4.model.IntegerType;
import org.hl7.fhir.r4.model.PrimitiveType;
import org.hl7.fhir.r4.model.StringType;
import org.hl7.fhir.r4.model.UriType;

/**
 * Specific request parameters for $expand
 */
public class ExpansionProfile {
  /**
   * Ranges are added in order: the displayLanguage ranges first, then the value set language, so
   * Locale.lookup prefers the requested display language.
   */
  public final List<LanguageRange> priorityList = new ArrayList<>();
  public String filter;
  public Integer offset;
  public Integer count;
  public UriType profile;
  public UriType context;
  public boolean activeOnly;
  public boolean includeDesignations;
  public Boolean includeDefinition;
  /**
   * Starts as an immutable empty list; the long constructor replaces it only when a non-null list
   * is given, so callers must not add to it directly.
   */
  public List<StringType> properties = Collections.emptyList();
  public Map<String, String> propTypes = Collections.emptyMap();
  /**
   * Null when no displayLanguage parameter was supplied; in that case priorityList holds only the
   * value set language.
   */
  public final String displayLanguage;
  /**
   * store the vs language or the user default
   */
  public final Locale vsLanguage;
  
  /**
   * Created once per profile and never reassigned; callers fill it through getSupplementMap.
   */
  private final SupplementMap supplementMap = new SupplementMap();
  private final Map<String, String> versionMap = new HashMap<>();
  private final Map<String, String> forceMap = new HashMap<>();

  /**
   * With no display language, the priority list holds only the default locale's language, so
   * hasLocales returns true.
   */
  public ExpansionProfile() {
    this(null, null);
  }

  /**
   * Trivial constructor.
   * @param displayLanguage the value of "displayLanguage" parameter
   * @param vsLanguage the value set language, or null to use the default locale's language
   */
  public ExpansionProfile(final CodeType displayLanguage, String vsLanguage) {
    // A null CodeType gives a null string here, and the parse step below is skipped.
    this.displayLanguage = getValue(displayLanguage);
    if (null != this.displayLanguage) {
      // LanguageRange.parse accepts a comma-separated list with optional q-weights, for example
      // "en-AU;q=0.9,en"; a malformed value throws IllegalArgumentException out of the
      // constructor.
      priorityList.addAll(LanguageRange.parse(this.displayLanguage));
    }
    // The parameter is reassigned so that vsLanguage is never null from here on.
    if (null == vsLanguage) {
      vsLanguage = Locale.getDefault().getLanguage();
    }
    this.vsLanguage = Locale.forLanguageTag(vsLanguage);
    // Going through toLanguageTag gives a well-formed tag even when forLanguageTag found nothing
    // usable, so parse does not fail on it.
    priorityList.addAll(LanguageRange.parse(this.vsLanguage.toLanguageTag()));
  }
  
  /**
   *
   * @param filter the value of "filter" parameter
   * @param offset the value of "offset" parameter
   * @param count the value of "count" parameter
   * @param profile the value of "profile" parameter
   * @param context the value of "context" parameter
   * @param activeOnly the value of "activeOnly" parameter
   * @param includeDesignations the value of "includeDesignations" parameter
   * @param includeDefinition the value of "includeDefinition" parameter
   * @param properties the value of "property" parameter
   * @param displayLanguage the value of "displayLanguage" parameter
   * @param vsLanguage the value of "ValueSet".language field
   */
  public ExpansionProfile(final StringType filter, final IntegerType offset, final IntegerType count,
      final UriType profile, final UriType context, final BooleanType activeOnly, final BooleanType includeDesignations,
      final BooleanType includeDefinition, final List<StringType> properties, final CodeType displayLanguage,
      final String vsLanguage) {
    // Language handling must run first because displayLanguage and vsLanguage are final and are
    // set only in that constructor.
    this(displayLanguage, vsLanguage);
    this.filter = getValue(filter);
    this.offset = getValue(offset);
    this.count = getValue(count);
    this.context = context;
    this.profile = profile;
    // An absent activeOnly or includeDesignations parameter means false, but an absent
    // includeDefinition stays null so callers can tell it was never given.
    this.activeOnly = getValue(activeOnly, Boolean.FALSE);
    this.includeDesignations = getValue(includeDesignations, Boolean.FALSE);
    this.includeDefinition = getValue(includeDefinition, null);
    if (null != properties) {
      this.properties = properties;
    }
  }
  
  /**
   * 
   * @return true if there is any locale
   */
  public boolean hasLocales() {
    // This is never false after construction, because the value set language range is always
    // added.
    return !priorityList.isEmpty();
  }
  
  /**
   * 
   * @return the best matching locale of the given locales
   */
  public Locale bestMatch(final Collection<Locale> locales) {
    // Returns null when no locale matches any range in the priority list.
    return Locale.lookup(priorityList, locales);
  }
  
  /**
   * Get the value from a PrimitiveType
   * @param <T>  The T Type
   * @param value the PrimitiveType to extract value
   * @return value of the PrimitiveType
   */
  private static <T> T getValue(final PrimitiveType<T> value) {
    return getValue(value, null);
  }

  /**
   * Get the value from a PrimitiveType
   * @param <T>  The T Type
   * @param value the PrimitiveType to extract value
   * @param defaultValue the value for null PrimitiveType
   * @return value of the PrimitiveType
   */
  private static <T> T getValue(final PrimitiveType<T> value, final T defaultValue) {
    // Only a null wrapper yields the default; a wrapper holding a null value still returns null.
    return null != value ? value.getValue() : defaultValue;
  }

  /**
   * 
   * @return the supplement map
   */
  public SupplementMap getSupplementMap() {
    return supplementMap;
  }
  
  /**
   * 
   * @return true if there is supplement
   */
  public boolean hasSupplements() {
    return supplementMap.hasSupplements();
  }
  
  /**
   * 
   * @return number of supplements
   */
  public int supplementCount() {
    // Counts every supplement across all entries, so a key with three supplements adds 3 to the
    // total.
    return getSupplementMap().entrySet().stream().mapToInt(e -> e.getValue().size()).sum();
  }
  
  /**
   * Specifies system versions for a system.
   *
   * @param systemVersions System version specifications in the format system|version
   */
  public void specifyVersions(final List<CanonicalType> systemVersions) {
    // Stops at the first invalid or duplicate entry; entries handled before it stay in the map.
    systemVersions.forEach(this::specifyVersion);
  }
  
  /**
   * Specifies system versions for a system.
   *
   * @param systemVersion System version specification in the format system|version
   */
  public void specifyVersion(final CanonicalType systemVersion) {
    CanonicalUri canonical = new CanonicalUri(systemVersion);
    // Check for required version field.
    if (!canonical.hasVersion()) {
      throw new UnprocessableEntityException("canonical is missing version: " + systemVersion);
    }

    // Check that there is at most 1 version per system.
    if (!versionMap.containsKey(canonical.getUri())) {
      versionMap.put(canonical.getUri(), canonical.getVersion());
    } else {
      throw new UnprocessableEntityException("multiple canonicals with same URI: " + systemVersion);
    }
  }
  
  /**
   * Force a collection of system versions to be used.
   *
   * @param systemVersions System version specifications in the format system|version
   */
  public void forceVersions(final List<CanonicalType> systemVersions) {
    // Stops at the first invalid or duplicate entry; entries handled before it stay in the map.
    systemVersions.forEach(this::forceVersion);
  }
  
  /**
   * Force a specific system version to be used.
   *
   * @param systemVersion System version specification in the format system|version
   */
  public void forceVersion(final CanonicalType systemVersion) {
    CanonicalUri canonical = new CanonicalUri(systemVersion);
    // Check for required version field.
    if (!canonical.hasVersion()) {
      throw new UnprocessableEntityException("canonical is missing version: " + systemVersion);
    }

    // Check that there is at most 1 forced version per system.
    if (!forceMap.containsKey(canonical.getUri())) {
      forceMap.put(canonical.getUri(), canonical.getVersion());
    } else {
      throw new UnprocessableEntityException("multiple canonicals with same URI: " + systemVersion);
    }
  }
  
  /**
   * @return the map of versions that have been forced by parameter.
   */
  public Map<String, String> getForceMap() {
    // This is the live mutable map, so changes made by callers affect this profile.
    return forceMap;
  }

  /**
   * @return the map of versions that have been manually specified by parameter.
   */
  public Map<String, String> getVersionMap() {
    // This is the live mutable map, so changes made by callers affect this profile.
    return versionMap;
  }
}
