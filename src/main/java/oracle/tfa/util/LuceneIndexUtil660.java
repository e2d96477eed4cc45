/*
 * Dumps every stored document of a Lucene index directory to a file with one JSON object per line.
 * main turns flags into an operation, an index path and an output file, then calls export_data.
 * export_data runs a match-all search capped at maxRows and serialises each hit through
 * JsonToString.
 */
package oracle.tfa.util;

import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

public class LuceneIndexUtil660 {
    
    /**
     * Cap on the hits requested from search. With 1000000, an index of 1500000 documents yields
     * only 1000000 lines; being public and mutable, callers may change it before exporting.
     */
    public static int maxRows = 1000000;
    public static void export_data(String index_loc, String export_file) {
    
        DirectoryReader indexReader = null;
        IndexSearcher indexSearcher = null;
        int totalHits = 0;
        TopDocs docs = null;
        FileWriter fw = null;
        Query query = null;
        JsonObjectBuilder joBuilder = null;
        ScoreDoc[] scoreDocs = null;
        String jsonData = null;
        String fieldName = null;
        
        // Drops one trailing slash, so "/data/idx/" becomes "/data/idx". Without -indexloc,
        // index_loc is null and this throws NullPointerException before the try.
        if(index_loc.endsWith("/")) {
            index_loc = index_loc.substring(0, index_loc.length()-1);
        }
    
        System.out.println("Exporting index from - " + index_loc);
        try {
            indexReader = DirectoryReader.open(FSDirectory.open(Paths.get(index_loc)));
            indexSearcher = new IndexSearcher(indexReader);
            query = new MatchAllDocsQuery();
            docs = indexSearcher.search(query, maxRows);
        
        
            // The file is opened only after the index opened and was searched, so a bad index path
            // leaves an existing file as it was; opening it truncates it.
            fw = new FileWriter(export_file);
            scoreDocs = docs.scoreDocs;
            for(ScoreDoc scoreDoc : scoreDocs) {
                Document doc = indexSearcher.doc(scoreDoc.doc);
                joBuilder = Json.createObjectBuilder();
                List<IndexableField> fields = doc.getFields();
                // When a field name repeats, doc.get returns its first value and the builder
                // replaces the earlier mapping, so each name appears once.
                for(IndexableField field : fields) {
                    fieldName = field.name();
                    joBuilder.add(fieldName, doc.get(fieldName));
                }
                // One document per line, e.g. {"host":"n1","level":"3"} plus the platform line
                // separator.
                jsonData = (JsonToString(joBuilder.build())+System.lineSeparator());
                fw.write(jsonData);
             }
            fw.close();
        } catch (Exception e) {
            System.out.println("Failed while searching all Lucene indexed documents");
            e.printStackTrace();
        }
    
    }
    
    /**
     * The writer is closed before reading so all generated text has reached the StringWriter.
     */
    public static String JsonToString(JsonObject jo) {
        StringWriter sw = new StringWriter(); 
        JsonWriter writer = Json.createWriter(sw);
        writer.writeObject(jo);
        writer.close();
        return sw.toString();
    }
    
    
    public static void import_data() {
        System.out.println("Import functionality is not yet implemented");
    }
    
    public static void help() {
        System.out.println("java -cp <Lucene660jars>:<javax.json-1.0.4.jar> oracle.tfa.util.LuceneIndexUtils660 [-export|-import] -indexloc <Index location> [-efile|-ifile]");
    }
    
    public static void main(String[] args) {
        String operation = null;
        String index_loc = null;
        String export_file = null;
        int i = 0;
        // String.matches acts as exact equality here because the flags contain no regex
        // metacharacters. A later -export or -import overrides an earlier one, and a value flag
        // given last throws ArrayIndexOutOfBoundsException.
        while (i < args.length) {
            if (args[i].matches("-export")) {
                operation = "export";
                i++;
            } else if (args[i].matches("-import")) {
                operation = "import";
                i++;
            } else if (args[i].matches("-indexloc")) {
                index_loc = args[i+1];
                i+=2;
            } else if (args[i].matches("-efile")) {
                export_file = args[i+1];
                i+=2;
            } else if (args[i].matches("-ifile")) {
                // -ifile writes the same variable that -efile sets.
                export_file = args[i+1];
                i+=2;
            } else {
                System.out.println("Invalid argument - " + args[i]);
                i++;
            }
            
        }
        
        if("export".equals(operation)) {
            export_data(index_loc, export_file);
        } else if("import".equals(operation)) {
            import_data();
        } else {
            help();
        }
        
    }
}
