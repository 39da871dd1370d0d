package au.jalrara.ontoserver.indexer.lucene.fields;

import org.apache.lucene.document.Field;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.util.BytesRef;

/**
 * A single untokenized term, optionally stored, that also carries SORTED_SET doc values, so a
 * document may hold several.
 */
public class BytesRefFieldWithSortedSetDocValues extends Field {

  public BytesRefFieldWithSortedSetDocValues(String name, BytesRef value, Store store) {
    // The same indexed term and storage as the SORTED field; only the doc values differ, which
    // allows repeats.
    super(name, value, BytesRefFieldWithSortedDocValues.fieldType(store, DocValuesType.SORTED_SET));
  }
}
