/*
 * Fixed tables for five reserved FHIR property names, inactive, concept, parent, child and
 * definition, giving each its property type and the filter operators allowed on it. A static block
 * fills all three tables with the same names, so a name found in one is in all. The name and
 * operator getters hand out copies, so callers can change the returned sets without touching the
 * tables.
 */
package au.jalrara.ontoserver.indexer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hl7.fhir.r4.model.CodeSystem.FilterOperator;
import org.hl7.fhir.r4.model.CodeSystem.PropertyType;

public class FhirCodeSystemIndexFields extends CodeSystemIndexFields {
    public static final String FHIR_ABSTRACT = "fhirAbstract";
    
    private final static Set<String> reservedPropNames = new HashSet<>();
    private final static Map<String, PropertyType> reservedPropTypes = new HashMap<>();
    private  final static Map<String, Set<FilterOperator>> reservedPropFilters = new HashMap<>();

    static {
        // Each name is entered in names, types and filters together; a new reserved property needs
        // all three or the getters disagree.
        reservedPropNames.add("inactive");
        reservedPropTypes.put("inactive", PropertyType.BOOLEAN);
        final Set<FilterOperator> inactiveOps = new HashSet<>();
        inactiveOps.add(FilterOperator.EQUAL);
        inactiveOps.add(FilterOperator.EXISTS);
        reservedPropFilters.put("inactive", inactiveOps);

        reservedPropNames.add("concept");
        reservedPropTypes.put("concept", PropertyType.CODE);
        final Set<FilterOperator> conceptOps = new HashSet<>();
        conceptOps.add(FilterOperator.EQUAL);
        conceptOps.add(FilterOperator.IN);
        conceptOps.add(FilterOperator.NOTIN);
        conceptOps.add(FilterOperator.ISA);
        conceptOps.add(FilterOperator.ISNOTA);
        // Only concept allows is-a, is-not-a, regex, generalizes and descendent-of; unlike parent
        // and child it does not allow exists.
        conceptOps.add(FilterOperator.REGEX);
        conceptOps.add(FilterOperator.GENERALIZES);
        conceptOps.add(FilterOperator.DESCENDENTOF);
        reservedPropFilters.put("concept", conceptOps);

        reservedPropNames.add("parent");
        reservedPropTypes.put("parent", PropertyType.CODE);
        final Set<FilterOperator> parentOps = new HashSet<>();
        parentOps.add(FilterOperator.EQUAL);
        parentOps.add(FilterOperator.IN);
        parentOps.add(FilterOperator.NOTIN);
        parentOps.add(FilterOperator.EXISTS);
        reservedPropFilters.put("parent", parentOps);

        reservedPropNames.add("child");
        reservedPropTypes.put("child", PropertyType.CODE);
        final Set<FilterOperator> childOps = new HashSet<>();
        childOps.add(FilterOperator.EQUAL);
        childOps.add(FilterOperator.IN);
        childOps.add(FilterOperator.NOTIN);
        childOps.add(FilterOperator.EXISTS);
        reservedPropFilters.put("child", childOps);

        reservedPropNames.add("definition");
        reservedPropTypes.put("definition", PropertyType.STRING);
        final Set<FilterOperator> definitionOps = new HashSet<>();
        definitionOps.add(FilterOperator.EQUAL);
        definitionOps.add(FilterOperator.EXISTS);
        reservedPropFilters.put("definition", definitionOps);

    }

    public static Set<String> getReservedPropertyNames()
    {
        return new HashSet<String>(reservedPropNames);
    }

    public static PropertyType getReservedPropertyType(String prop)
    {
        // Returns null for a name that is not reserved.
        return reservedPropTypes.get(prop);
    }

    public static Set<FilterOperator> getReservedPropertyFilterOperators(String prop)
    {
        // A name that is not reserved has no entry, and copying the missing set throws
        // NullPointerException, so check the name against getReservedPropertyNames first.
        return new HashSet<FilterOperator>(reservedPropFilters.get(prop));
    }
   
}
