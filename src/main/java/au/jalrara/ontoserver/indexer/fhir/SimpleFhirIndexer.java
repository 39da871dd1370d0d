/*
 * Turns one FHIR R4 CodeSystem resource into Lucene documents through an
 * AbstractCodeSystemIndexBuilder that is specialised on the fly with the resource's name, version
 * and flags. The order is fixed: declare properties, then declare filters after checking them
 * against property types, then write the metadata document, then build one document per concept,
 * then settle the hierarchy, and finally let the builder write to the same IndexWriter. Parent,
 * child and ancestor links come either from nested concepts plus parent/child properties, or only
 * from parent/child/ancestor property values when the caller asks to skip the hierarchy. Input
 * problems surface as OntoserverException, UnprocessableEntityException or IndexingException.
 */
package au.jalrara.ontoserver.indexer.fhir;

import au.jalrara.ontoserver.exceptions.IndexingException;
import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.exceptions.UnprocessableEntityException;
import au.jalrara.ontoserver.indexer.AbstractCodeSystemIndexBuilder;
import au.jalrara.ontoserver.indexer.FhirCodeSystemIndexFields;
import au.jalrara.ontoserver.model.CodeSystemReference;
import au.jalrara.ontoserver.util.StringUtils;
import au.jalrara.ontoserver.util.fhir.CanonicalUri;
import au.jalrara.ontoserver.util.fhir.FhirUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.hl7.fhir.exceptions.FHIRException;
import org.hl7.fhir.r4.model.CodeSystem;
import org.hl7.fhir.r4.model.CodeSystem.CodeSystemFilterComponent;
import org.hl7.fhir.r4.model.CodeSystem.CodeSystemHierarchyMeaning;
import org.hl7.fhir.r4.model.CodeSystem.ConceptDefinitionComponent;
import org.hl7.fhir.r4.model.CodeSystem.FilterOperator;
import org.hl7.fhir.r4.model.CodeSystem.PropertyType;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Enumeration;
import org.hl7.fhir.r4.model.Meta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SimpleFhirIndexer {

    /**
     * Shared by all instances; trace calls are wrapped in isTraceEnabled so that log messages are
     * not built when tracing is off.
     */
    private static final Log log = LogFactory.getLog(SimpleFhirIndexer.class);

    @Autowired
    protected Gson gson;

    /**
     * Defaults to false, so isInactive ignores a concept's 'status' property unless this flag is
     * set.
     */
    protected boolean hasFhirStatus;

    /**
     * Index format version that the anonymous builder in indexDocs reports through
     * getIndexVersion.
     */
    public static final String INDEX_VERSION = "2.1.1";

    /**
     * @param skipHierarchy - if true, parents, children and ancestors are taken from the concept properties
     *                      instead of being collected from the concept hierarchy
     */
    public void indexDocs(final IndexWriter writer, final CodeSystemReference csr, final CodeSystem fhirCs,
            final CanonicalUri supplements,
            final boolean skipHierarchy)
            throws IOException {
        // The technical version must come from meta.versionId; a missing value aborts indexing
        // before the builder is created or anything is written.
        final Meta meta = fhirCs.getMeta();
        final String blobTechnicalVersion = meta.getVersionId();
        final String csId = fhirCs.getUrl();
        // An absent version becomes the empty string, and an absent name becomes "N/A", so the
        // builder never receives null for either.
        final String csVersion = fhirCs.hasVersion() ? fhirCs.getVersion() : "";
        final String csName = fhirCs.hasName() ? fhirCs.getName() : "N/A";
        // Map from declared property code to declared type, used later both to validate filter
        // operators and to pick how each concept property value is read.
        final Map<String, CodeSystem.PropertyType> propTypes = FhirUtils.getPropertyTypes(fhirCs);

        if (null == blobTechnicalVersion) {
            throw new OntoserverException("No technical version found in meta.versionId");
        }

        // Anonymous subclass that binds the builder to this resource; its overrides read the
        // captured locals and fhirCs when called, not at construction time.
        final AbstractCodeSystemIndexBuilder builder = new AbstractCodeSystemIndexBuilder(
                writer,
                gson,
                csId,
                csVersion,
                supplements) {

            @Override
            public String getName() {
                // Guards against an empty name as well as a missing one, because csName is only
                // replaced when hasName() is false.
                return StringUtils.isEmpty(csName) ? "N/A" : csName;
            }

            @Override
            protected String getTechnicalVersion() {
                return blobTechnicalVersion;
            }

            @Override
            protected boolean isCaseSensitive() {
                return fhirCs.getCaseSensitive();
            }

            @Override
            protected boolean isTransitive() {
                // Every hierarchy meaning except grouped-by counts as transitive, including an
                // unset one: is-a or null gives true, grouped-by gives false.
                return !CodeSystemHierarchyMeaning.GROUPEDBY.equals(fhirCs.getHierarchyMeaning());
            }

            @Override
            protected String getIndexVersion() {
                return INDEX_VERSION;
            }
        };

        builder.setLanguage(fhirCs.getLanguage());

        // Declare built-in properties.
        for (final String prop : FhirCodeSystemIndexFields.getReservedPropertyNames()) {
            builder.declareProperty(prop, FhirCodeSystemIndexFields.getReservedPropertyType(prop));
        }

        // Declare code system specific properties.
        final Set<String> reservedPropNames = FhirCodeSystemIndexFields.getReservedPropertyNames();
        // Resource-defined properties are passed on with their declared types; this loop does not
        // compare them against the reserved names.
        for (final CodeSystem.PropertyComponent cspc : fhirCs.getProperty()) {
            final String prop = cspc.getCode();
            final PropertyType type = cspc.getType();
            builder.declareProperty(prop, type);
        }

        // Declare available filters on built-in properties
        for (final String prop : FhirCodeSystemIndexFields.getReservedPropertyNames()) {
            for (final FilterOperator op : FhirCodeSystemIndexFields.getReservedPropertyFilterOperators(prop)) {
                builder.declareFilter(prop, op);
            }
        }

        // Declare available filters on code system specific properties
        for (final CodeSystemFilterComponent csfc : fhirCs.getFilter()) {
            for (final Enumeration<FilterOperator> operator : csfc.getOperator()) {
                final FilterOperator op = operator.getValue();
                builder.declareFilter(csfc.getCode(), op);

                // On a built-in property only the operators that FhirCodeSystemIndexFields already
                // allows are accepted; any other operator stops indexing with an error that lists
                // all reserved names.
                if (reservedPropNames.contains(csfc.getCode()) && !FhirCodeSystemIndexFields
                        .getReservedPropertyFilterOperators(csfc.getCode()).contains(op)) {
                    throw new OntoserverException(
                            "Cannot add new filters for built-in properties: " + reservedPropNames);
                }
                else if ((FilterOperator.ISA.equals(op)
                        || FilterOperator.DESCENDENTOF.equals(op)
                        || FilterOperator.ISNOTA.equals(op)
                        || FilterOperator.GENERALIZES.equals(op)) && propTypes.containsKey(csfc.getCode()) && (
                        !propTypes.get(csfc.getCode()).equals(PropertyType.CODE)
                                && !propTypes.get(csfc.getCode()).equals(PropertyType.CODING))) {
                    // If the operator is `is-a`, `descendent-of`, `is-not-a`, or `generalizes`
                    // Supported property type is `code` and `Coding`.
                    throw new OntoserverException(
                            "Property type " + propTypes.get(csfc.getCode()) + " cannot be used with filter operator "
                                    + op + ": only " + PropertyType.CODE + " and " + PropertyType.CODING
                                    + " properties can be used with this operator.");
                }
                else if (FilterOperator.REGEX.equals(op) && propTypes.containsKey(csfc.getCode()) && (
                        !propTypes.get(csfc.getCode()).equals(PropertyType.STRING)
                                && !propTypes.get(csfc.getCode()).equals(PropertyType.INTEGER) && !propTypes
                                .get(csfc.getCode()).equals(PropertyType.CODE))) {
                    // If the operator is `regex`
                    // Supported property type is `string`, `integer`, `code`
                    throw new OntoserverException(
                            "Property type " + propTypes.get(csfc.getCode()) + " cannot be used with filter operator "
                                    + op + ": only " + PropertyType.STRING + ", " + PropertyType.INTEGER + " and "
                                    + PropertyType.CODE + " properties can be used with this operator.");
                }

                builder.declareFilter(csfc.getCode(), op);
            }
        }

        // The metadata document is added to the writer before any concept is processed, so every
        // filter must be declared and validated by this point.
        final Document metadata = builder.getMetadataDocument();

        writer.addDocument(metadata);

        // Edges are gathered for the whole tree before any concept document is built, so
        // processHierarchy later works on the complete set.
        if (!skipHierarchy) {
            if (log.isTraceEnabled()) {
                log.trace("Collecting parents from actual hierarchy.");
            }
            for (final CodeSystem.ConceptDefinitionComponent concept : fhirCs.getConcept()) {
                collectParentsAndChildren(concept, builder);
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("Creating concept documents.");
        }
        // Breadth-first walk with a FIFO queue: nested concepts are added after the current level.
        // Example: top level [A, C] where A contains B gives the order A, C, B.
        final LinkedList<CodeSystem.ConceptDefinitionComponent> toProcess = new LinkedList<>();
        toProcess.addAll(fhirCs.getConcept());
        while (!toProcess.isEmpty()) {
            final CodeSystem.ConceptDefinitionComponent first = toProcess.removeFirst();

            createConceptDocument(csId, csVersion, first, builder, propTypes);

            // In skip mode the hierarchy comes only from the concept's own parent, child and
            // ancestor property values, stored as given with no traversal of nested concepts.
            if (skipHierarchy) {
                final String code = first.getCode();
                builder.storeDirectParents(code, getPropertyValues(first, "parent"));
                builder.storeDirectChildren(code, getPropertyValues(first, "child"));
                builder.storeAncestors(code, getPropertyValues(first, "ancestor"));
            }
            if (first.hasConcept()) {
                toProcess.addAll(first.getConcept());
            }
        }

        // Runs only when edges were gathered by collectParentsAndChildren; in skip mode the stored
        // property values are used instead.
        if (!skipHierarchy) {
            builder.processHierarchy();
        }
        // The builder writes its accumulated content to the writer only after all concepts have
        // been visited.
        builder.write(writer);
    }

    /**
     * Collects every value of the named property on one concept, read as a string; repeated values
     * collapse into one entry of the set, and a concept without that property gives an empty set.
     */
    protected Set<String> getPropertyValues(final ConceptDefinitionComponent concept, final String property) {
        return concept.getProperty().stream().filter(p -> property.equals(p.getCode())).map(p -> p.getValueStringType().asStringValue()).collect(Collectors.toSet());
    }

    /**
     * Rollback failures are logged and swallowed, so the caller sees no exception from this
     * method.
     */
    protected void rollbackWriter(final CodeSystemReference csr, final IndexWriter writer) {
        try {
            log.debug("Rolling back changes, if any, to Lucene index for " + csr);
            writer.rollback();
        } catch (final IOException e) {
            log.error("Failed to rollback Lucene index for " + csr, e);
        }
    }

    /**
     * Depth-first recursion that records a parent-to-child edge for each nested concept and then
     * descends into it, so depth is bounded by the nesting of the resource.
     */
    protected void collectParentsAndChildren(final CodeSystem.ConceptDefinitionComponent concept,
            final AbstractCodeSystemIndexBuilder builder) {
        final String code = concept.getCode();

        for (final CodeSystem.ConceptDefinitionComponent child : concept.getConcept()) {
            final String childCode = child.getCode();
            builder.addParentChild(code, childCode);
            collectParentsAndChildren(child, builder);
        }

        // Explicit parent and child properties add edges in addition to nesting, which lets a
        // concept declare links to concepts elsewhere in the tree; a repeated edge is passed to
        // the builder again.
        for (final CodeSystem.ConceptPropertyComponent prop : concept.getProperty()) {
            if ("parent".equals(prop.getCode())) {
                try {
                    // Parent and child values must be of type code; any other value type raises
                    // FHIRException, which is rethrown without its cause but with the property and
                    // concept named.
                    final String parentCode = prop.getValueCodeType().getValue();
                    builder.addParentChild(parentCode, code);
                } catch (final FHIRException e) {
                    throw new OntoserverException(
                            "Unable to retrieve value for property " + prop.getCode() + " on concept " + concept
                                    .getCode());
                }
            } else if ("child".equals(prop.getCode())) {
                try {
                    final String childCode = prop.getValueCodeType().getValue();
                    builder.addParentChild(code, childCode);
                } catch (final FHIRException e) {
                    throw new OntoserverException(
                            "Unable to retrieve value for property " + prop.getCode() + " on concept " + concept
                                    .getCode());
                }
            }
        }
    }

    /**
     * @param system   The code system to which the concept document belongs
     * @param version  The code system version to which the concept document belongs
     * @param concept  The concept with which this document is associated
     * @return A concept document suitable for Lucene to index.
     */
    protected Document createConceptDocument(final String system, final String version,
            final CodeSystem.ConceptDefinitionComponent concept,
            final AbstractCodeSystemIndexBuilder builder,
            final Map<String, CodeSystem.PropertyType> propTypes) {
        // A concept without a code cannot be indexed, and this check runs before the document is
        // requested from the builder.
        if (!concept.hasCode()) {
            throw new UnprocessableEntityException("Concept must have a code");
        }
        final String code = concept.getCode();
        final boolean active = !isInactive(concept);

        final Document doc = builder.getCodeDocument(code, active);
        final String display = concept.getDisplay();

        // A missing or empty display is stored as the empty string, not as null.
        builder.setDisplayTerm(doc, StringUtils.isEmpty(display) ? "" : display);

        if (concept.hasDesignation()) {
            for (final CodeSystem.ConceptDefinitionDesignationComponent designation : concept.getDesignation()) {
                builder.addDesignation(doc, designation);
            }
        }

        if (concept.hasDefinition()) {
            // The definition text is stored under the property name "definition".
            builder.addProperty(code, "definition", concept.getDefinition());
        }

        // Add any property values
        for (final CodeSystem.ConceptPropertyComponent cdpc : concept.getProperty()) {
            final String propCode = cdpc.getCode();

            // 'concept' is refused as a property code outright, ahead of the reserved-name and
            // declared-property checks.
            if ("concept".equals(propCode)) {
                throw new UnprocessableEntityException("The 'concept' property cannot be declared explicitly.");
            }
            // Reserved properties such as parent, child or inactive are handled elsewhere
            // (hierarchy collection and isInactive), so they are skipped here, and they need no
            // entry in propTypes.
            if (FhirCodeSystemIndexFields.getReservedPropertyNames().contains(propCode)) {
                // All reserved properties have already been processed by here
                continue;
            }
            String propValue = null;
            // Every other property must be declared on the code system; otherwise the switch below
            // would have no type to choose from.
            if (!propTypes.containsKey(propCode)) {
                throw new UnprocessableEntityException("Code System concept includes a property value for " + propCode
                        + " but the Code System does not define this property.");
            }

            try {
                // The declared type decides which typed getter reads the value; if the stored
                // value has a different type the getter throws FHIRException, which is reported
                // below as a type mismatch.
                switch (propTypes.get(propCode)) {
                case STRING:
                    propValue = cdpc.getValueStringType().getValue();
                    break;
                case CODE:
                    propValue = cdpc.getValueCodeType().getValue();
                    break;
                case INTEGER:
                    propValue = cdpc.getValueIntegerType().getValue().toString();
                    break;
                case DECIMAL:
                    propValue = cdpc.getValueDecimalType().getValue().toString();
                    break;
                case BOOLEAN:
                    propValue = cdpc.getValueBooleanType().asStringValue();
                    break;
                case DATETIME:
                    propValue = cdpc.getValueDateTimeType().asStringValue();
                    break;
                // A Coding is stored as two properties, the code under the property name and the
                // system under the name plus " system"; both must be present.
                case CODING:
                    final Coding coding = cdpc.getValueCoding();
                    if (!coding.hasCode()) {
                        throw new UnprocessableEntityException("No code for property " + cdpc.getCode()
                                + " on concept " + concept.getCode());
                    }
                    if (!coding.hasSystem()) {
                        throw new UnprocessableEntityException("No system for property " + cdpc.getCode()
                                + " on concept " + concept.getCode());
                    }

                    builder.addProperty(code, propCode, coding.getCode());
                    builder.addProperty(code, propCode + " system", coding.getSystem());

                    if (log.isTraceEnabled()) {
                        log.trace("Storing index property " + coding);
                    }
                    // Moves to the next property, skipping the single-value null check and the
                    // addProperty call after the switch.
                    continue;
                // we throw an exception if there is any other property declared
                default:
                    throw new UnprocessableEntityException(
                            "Found code system property value of unexpected type: " + propTypes.get(
                                    propCode));
                }
            } catch (final FHIRException e) {
                throw new UnprocessableEntityException("Error parsing value of property " + propCode
                        + ": Possibly the value does not match the declared type.", e);
            }

            if (log.isTraceEnabled()) {
                log.trace("Storing index property " + propValue);
            }

            // Catches values that exist but read as null, for example a string or code element
            // without a value.
            if (propValue == null) {
                throw new UnprocessableEntityException(
                        "No value (or invalid value) for property " + cdpc.getCode() + " on concept "
                                + concept.getCode());
            }

            builder.addProperty(code, propCode, propValue);
        }

        // The returned document is the same object that the builder created and that the
        // designations and display were added to.
        return doc;
    }

    /**
     * Checks properties in order and returns on the first one that decides: a concept whose
     * 'inactive' comes before 'status' follows 'inactive' alone. With no such property the concept
     * counts as active.
     */
    protected boolean isInactive(final CodeSystem.ConceptDefinitionComponent concept) {
        for (final CodeSystem.ConceptPropertyComponent prop : concept.getProperty()) {
            final String name = prop.getCode();
                if ("inactive".equals(name)) {
                    try {
                        // A non-boolean value for 'inactive' is an indexing error, not a silent
                        // false.
                        return prop.getValueBooleanType().booleanValue();
                    } catch (final FHIRException e) {
                        throw new IndexingException("Expected a boolean value for the '"
                                + "inactive' property", e);
                    }
                } else if (hasFhirStatus && "status".equals(name)) {
                    try {
                        final String code = prop.getValueCodeType().getCode();
                        return "retired".equals(code) || "deprecated".equals(code);
                    } catch (final FHIRException e) {
                        throw new IndexingException("Expected a code value for the '"
                                + "status' property", e);
                    }
                }
        }
        return false;
    }

    /**
     * Lets the Gson instance be set directly, for example when the class is built outside Spring's
     * field injection.
     */
    public void setGson(final Gson gson) {
        this.gson = gson;
    }
}
