package au.jalrara.ontoserver.query;

import au.jalrara.ontoserver.model.CodeSystemReference;
import au.jalrara.ontoserver.util.fhir.CanonicalUri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Simple wrapper for a map of (CodeSystem -> [supplement, ...]) mapping
 */
public class SupplementMap {

    /**
     * A list, not a set, so adding the same pair twice stores the supplement twice.
     */
    private final Map<CanonicalUri, List<CanonicalUri>> map = new HashMap<>();

    public void add(CanonicalUri key, CanonicalUri value) {
        if (!map.containsKey(key))
            map.put(key, new ArrayList<>());
        map.get(key).add(value);
    }

    /**
     * Returns the supplements registered for the given code system reference.
     */
    public List<CanonicalUri> getSupplements(CodeSystemReference csr) {
        List<CanonicalUri> result = new ArrayList<>();

        // Linear scan because keys carry optional versions and a lookup must also match
        // versionless keys.
        for (Map.Entry<CanonicalUri, List<CanonicalUri>> entry : map.entrySet()) {
            CanonicalUri key = entry.getKey();

            if (csr.getUrl().equals(key.getUri())) {
                // A versionless key matches every version. A key with a version matches only a
                // reference with that same version.
                if (null == key.getVersion() //Not specific of version
                        || key.getVersion().equals(csr.getVersion())) //versions match
                {
                    result.addAll(entry.getValue());
                }
            }
        }

        return result;
    }

    public Set<Map.Entry<CanonicalUri, List<CanonicalUri>>> entrySet() {
        // Read-only view, but the lists inside the entries can still be modified.
        return Collections.unmodifiableMap(map).entrySet();
    }

    public boolean hasSupplements() {
        return !map.isEmpty();
    }

    @Override
    public String toString() {
        return map.toString();
    }

}
