package au.jalrara.ontoserver.model;

/**
 * Names one version of a code system: its resource id, url and version.
 */
public class CodeSystemReference {

    private final String id;
    private final String url;
    private final String version;

    public CodeSystemReference(String id, String url, String version) {
        this.id = id;
        this.url = url;
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return id + ":" + url + "|" + version;
    }
}
