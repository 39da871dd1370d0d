/*
 * Carries paging settings, a start offset and a row count, together with an optional default code
 * system id and version; every field is mutable through setters and visible to subclasses.
 */
package au.jalrara.ontoserver.model;

public class QueryParams {

    protected int start;
    protected int rows;
    protected String defaultCodeSystemId;
    protected String defaultCodeSystemVersion;

    public QueryParams(int start, int rows) {
        this.start = start;
        this.rows = rows;
    }

    public QueryParams() {
        // Starts at the first row and uses Integer.MAX_VALUE as the row count, so no practical
        // page limit applies.
        this(0, Integer.MAX_VALUE);
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public String getDefaultCodeSystemId() {
        return defaultCodeSystemId;
    }

    public void setDefaultCodeSystemId(String defaultCodeSystemId) {
        this.defaultCodeSystemId = defaultCodeSystemId;
    }

    public String getDefaultCodeSystemVersion() {
        return defaultCodeSystemVersion;
    }

    public void setDefaultCodeSystemVersion(String defaultCodeSystemVersion) {
        this.defaultCodeSystemVersion = defaultCodeSystemVersion;
    }
}
