/*
 * Turns expansion Results, with the code systems they reference and the request's
 * ExpansionProfile, into a result of type T through one process call.
 */
package au.jalrara.ontoserver;

import au.jalrara.ontoserver.exceptions.OntoserverException;
import au.jalrara.ontoserver.model.CodeSystemReference;
import au.jalrara.ontoserver.model.Results;

import java.util.Set;

import org.hl7.fhir.r4.model.ValueSet;

/**
 * Processor pattern for {@link Results} class.
 */
public interface ExpansionResultsProcessor<T> {

  /**
   * InternalApi's expand methods pass a new ValueSet and a single code system reference, and
   * return what this yields.
   */
  T process(final ValueSet valueSet, 
      final Results results,
      final Set<CodeSystemReference> codeSystemReferenceSet, 
      final ExpansionProfile queryParams) throws OntoserverException;

}
