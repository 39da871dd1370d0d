/*
 * Builds a Lucene field that indexes one BytesRef as a single exact term with doc values. It
 * shares its FieldType recipe with the SORTED_SET variant through the package-visible fieldType.
 */
package au.jalrara.ontoserver.indexer.lucene.fields;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.util.BytesRef;

/**
 * A single untokenized term, optionally stored, that also carries SORTED doc values.
 */
public class BytesRefFieldWithSortedDocValues extends Field {

  public BytesRefFieldWithSortedDocValues(String name, BytesRef value, Store store) {
    super(name, value, fieldType(store, DocValuesType.SORTED));
  }

  static FieldType fieldType(Store store, DocValuesType docValuesType) {
    FieldType type = new FieldType();
    // Only document ids are indexed, with no frequencies or positions, and norms are omitted, so a
    // match is neither counted nor weighted by field length.
    type.setIndexOptions(IndexOptions.DOCS);
    type.setTokenized(false);
    type.setOmitNorms(true);
    type.setStored(Store.YES == store);
    type.setDocValuesType(docValuesType);
    // Freezing makes the type immutable, so Lucene rejects any later change to it.
    type.freeze();
    return type;
  }
}
