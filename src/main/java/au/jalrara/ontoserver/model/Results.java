package au.jalrara.ontoserver.model;

import java.util.List;

import org.hl7.fhir.r4.model.ValueSet.ValueSetExpansionContainsComponent;

/**
 * One page of query results, from the start offset, with the total when it is known.
 */
public class Results {

    /**
     * Offset of the first entry of data within the whole result.
     */
    private int start;
    private List<ValueSetExpansionContainsComponent> data;
    /**
     * Negative until set, meaning the total is unknown.
     */
    private long totalResults = -1;

    public void setStart(int start) {
        this.start = start;
    }

    public List<ValueSetExpansionContainsComponent> getData() {
        return data;
    }

    public void setData(List<ValueSetExpansionContainsComponent> data) {
        this.data = data;
    }

    public long getTotalResults() {
        return totalResults;
    }

    /**
     * Leave it unset, or set it negative, to report an unknown total.
     */
    public void setTotalResults(long totalResults) {
        this.totalResults = totalResults;
    }
}
