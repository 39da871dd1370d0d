/*
 * Defines index field names, plus a fixed table of reserved properties with each one's FHIR
 * property type and the FHIR filter operators it accepts. The static initializer fills three
 * tables once. The getters only read them, and those returning sets hand back new sets or an empty
 * set. The tables overlap but do not coincide, so a name can be typed without being filterable, or
 * filterable without being a reserved name.
 */
package au.jalrara.ontoserver.indexer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hl7.fhir.r4.model.CodeSystem.FilterOperator;
import org.hl7.fhir.r4.model.CodeSystem.PropertyType;

public class SnomedCodeSystemIndexFields extends CodeSystemIndexFields {
	
    public static final String LANGUAGE_DESCRIPTIONS = "languageDescriptions";

    // specific fields for relationships
    public static final String REL_SRC_ID = "relSrcId";
    public static final String REL_TGT_ID = "relTgtId";

    public static final String REL_TGT_NUM_VAL_INDEXED = "relTgtNumericValueIndexed";
    public static final String REL_TGT_NUM_VAL = "relTgtNumericValue";
    public static final String REL_TGT_STR_VAL = "relTgtStringValue";

    public static final String REL_TYPE_ID = "relTypeId";
    public static final String REL_OPERATOR_ID = "relTypeId";

    public static final String REL_GROUP = "relGroup";
    public static final String REL_GROUP_HASH = "relGroupHash";
    
    public static final String REFSET_ID = "refsetId";
    public static final String REFSET_REFERENCED_COMPONENT_ID = "refsetRefCompId";
    
    public static final String EFFECTIVE_TIME = "effectiveTime";
    public static final String MODULE_ID = "moduleId";

    public static final String NORMAL_FORM = "normalForm";
    public static final String NORMAL_FORM_TERSE = "normalFormTerse";
    public static final String IS_POSTCOORD = "isPostcoordinated";
    /**
     * Holds the same string as the 'msga' filter key registered below.
     */
    public static final String MSGA_FOCUS_FILTER = "msga";
	
    public static final String SUFFICIENTLY_DEFINED = "sufficientlyDefined";

    public static final String REFSET_EXTRA_COLUMNS_PREFIX = "extraColumn_";
    
    /**
     * The eleven names returned by getReservedPropertyNames.
     */
    private static final Set<String> reservedPropNames;
    /**
     * Type per property, covering the eleven reserved names plus 'expression', 'constraint',
     * 'squery' and 'msga'.
     */
    private static final Map<String, PropertyType> reservedPropTypes;
    /**
     * Allowed operators per property; names missing here, such as 'moduleId' or 'normalForm',
     * accept no filter.
     */
    private static final Map<String, Set<FilterOperator>> reservedPropFilters;
	
	static {
		// These tables are written only in this static block; every method below reads them.
		reservedPropNames = new HashSet<>();
		reservedPropTypes = new HashMap<>();
        reservedPropFilters = new HashMap<>();
		
		// Inactive property
		reservedPropNames.add("inactive");
		reservedPropTypes.put("inactive", PropertyType.BOOLEAN);
		
        // Inactive status can be tested for a value with EQUAL or for presence with EXISTS.
        Set<FilterOperator> filtersInactive = new HashSet<>();
		filtersInactive.add(FilterOperator.EQUAL);
		filtersInactive.add(FilterOperator.EXISTS);
		
		// FIXME: add support for generalizes as well (?)
		reservedPropFilters.put("inactive", filtersInactive);
		
		// Concept property
        reservedPropNames.add("concept");
        reservedPropTypes.put("concept", PropertyType.CODE);
        
        // The concept property takes set-membership and hierarchy operators, six in all.
        Set<FilterOperator> filtersConcept = new HashSet<>();
        filtersConcept.add(FilterOperator.IN);
        filtersConcept.add(FilterOperator.NOTIN);
		filtersConcept.add(FilterOperator.ISA);
		filtersConcept.add(FilterOperator.ISNOTA);
		filtersConcept.add(FilterOperator.GENERALIZES);
        filtersConcept.add(FilterOperator.DESCENDENTOF);
        
        reservedPropFilters.put("concept", filtersConcept);
        
        // Parent Property
        reservedPropNames.add("parent");
        reservedPropTypes.put("parent", PropertyType.CODE);
        
        Set<FilterOperator> filtersParent = new HashSet<>();
        filtersParent.add(FilterOperator.EXISTS);
        filtersParent.add(FilterOperator.EQUAL);
        
        reservedPropFilters.put("parent", filtersParent);
        
        // Child Property
        reservedPropNames.add("child");
        reservedPropTypes.put("child", PropertyType.CODE);
        
        Set<FilterOperator> filtersChild = new HashSet<>();
        filtersChild.add(FilterOperator.EXISTS);
        filtersChild.add(FilterOperator.EQUAL);
        
        reservedPropFilters.put("child", filtersChild);
        
        // Definition property
        reservedPropNames.add("definition");
        reservedPropTypes.put("definition", PropertyType.STRING);
        
        Set<FilterOperator> filtersDefinition = new HashSet<>();
        filtersDefinition.add(FilterOperator.EXISTS);
        filtersDefinition.add(FilterOperator.EQUAL);
        // Among these properties, REGEX is allowed only on definition.
        filtersDefinition.add(FilterOperator.REGEX);
        
        reservedPropFilters.put("definition", filtersDefinition);
		
		// Expression filter
        reservedPropFilters.put("expression", Collections.singleton(FilterOperator.EQUAL));
		// 'expression', 'constraint', 'squery' and 'msga' get a type and an EQUAL-only filter but
		// are never added to reservedPropNames, so they appear in getFilterNames but not in
		// getReservedPropertyNames.
		reservedPropTypes.put("expression", PropertyType.STRING);
		
		reservedPropFilters.put("constraint", Collections.singleton(FilterOperator.EQUAL));
		reservedPropTypes.put("constraint", PropertyType.STRING);
		
		reservedPropFilters.put("squery", Collections.singleton(FilterOperator.EQUAL));
		reservedPropTypes.put("squery", PropertyType.STRING);
        
        reservedPropFilters.put("msga", Collections.singleton(FilterOperator.EQUAL));
        reservedPropTypes.put("msga", PropertyType.STRING);
		
        // The next five names are typed but get no filter entry, so
        // getReservedPropertyFilterOperators returns an empty set for them.
        reservedPropNames.add("moduleId");
        reservedPropTypes.put("moduleId", PropertyType.CODE);
        
        reservedPropNames.add("effectiveTime");
        reservedPropTypes.put("effectiveTime", PropertyType.STRING);
        
        reservedPropNames.add("sufficientlyDefined");
        reservedPropTypes.put("sufficientlyDefined", PropertyType.BOOLEAN);
        
        reservedPropNames.add("normalForm");
        reservedPropTypes.put("normalForm", PropertyType.STRING);
        
        reservedPropNames.add("normalFormTerse");
        reservedPropTypes.put("normalFormTerse", PropertyType.STRING);
        
        reservedPropNames.add("isPostcoordinated");
        reservedPropTypes.put("isPostcoordinated", PropertyType.BOOLEAN);
        
        Set<FilterOperator> filterPostcoord = new HashSet<>();
        filterPostcoord.add(FilterOperator.EQUAL);
        reservedPropFilters.put("isPostcoordinated", filterPostcoord);
	}
	
	public static Set<String> getReservedPropertyNames() {
		// Returns a fresh copy on each call, so callers may modify it.
		return new HashSet<>(reservedPropNames);
	}
	
	public static PropertyType getReservedPropertyType(String prop) {
		// Returns null for a name not in the type table; 'child', for example, gives CODE.
		return reservedPropTypes.get(prop);
	}
	
	public static Set<String> getFilterNames() {
		// Copy of the filter table's keys: the ten names that accept at least one operator.
		return new HashSet<>(reservedPropFilters.keySet());
	}
	
	public static Set<FilterOperator> getReservedPropertyFilterOperators(String prop) {
		// A known name gets a modifiable copy of its operators; an unknown name gets
		// Collections.emptySet(), which cannot be modified.
		if (reservedPropFilters.containsKey(prop)) {
			return new HashSet<>(reservedPropFilters.get(prop));
		} else {
			return Collections.emptySet();
		}
	}

}
