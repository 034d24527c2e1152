// Stand-in for Elasticsearch 1.x org.elasticsearch.client.Client of an embedded local node, with the requests
// the event store makes. It also holds the node's documents: in memory per index, type and id, and (unless
// the node runs in memory) each write or delete appended as a JSON line to <data dir>/<index>.json, read back
// at start and rewritten with the live documents at close. Searches see every write at once; searching an
// index that holds nothing finds nothing. Calls are serialized, so several threads may share it.
package org.elasticsearch.client;

import com.jayway.jsonpath.spi.JsonProvider;
import com.jayway.jsonpath.spi.JsonProviderFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.elasticsearch.action.deletebyquery.DeleteByQueryRequestBuilder;
import org.elasticsearch.action.get.GetRequestBuilder;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;

public class Client {

    private final JsonProvider json = JsonProviderFactory.createProvider();
    private final File dataDir;
    // index -> type -> id -> document
    private final Map<String, Map<String, Map<String, SearchHit>>> indices = new HashMap<String, Map<String, Map<String, SearchHit>>>();
    private final AdminClient admin = new AdminClient();

    /**
     * A null dataDir keeps the documents in memory only.
     */
    public Client(File dataDir) {
        this.dataDir = dataDir;
        File[] files = dataDir != null ? dataDir.listFiles() : null;
        for (File file : files != null ? files : new File[0]) {
            if (file.getName().endsWith(".json")) {
                load(file);
            }
        }
    }

    public IndexRequestBuilder prepareIndex(String index, String type, String id) {
        return new IndexRequestBuilder(this, index, type, id);
    }

    public GetRequestBuilder prepareGet(String index, String type, String id) {
        return new GetRequestBuilder(this, index, type, id);
    }

    public SearchRequestBuilder prepareSearch(String... indices) {
        return new SearchRequestBuilder(this, indices);
    }

    public DeleteByQueryRequestBuilder prepareDeleteByQuery(String... indices) {
        return new DeleteByQueryRequestBuilder(this, indices);
    }

    public AdminClient admin() {
        return admin;
    }

    public synchronized String index(String index, String type, String id, String source) {
        if (type == null || source == null) {
            throw new IllegalArgumentException("type and source are required");
        }
        Object parsed = json.parse(source);
        if (!(parsed instanceof Map)) {
            throw new IllegalArgumentException("source is not a JSON object: " + source);
        }
        // A generated id is a random UUID in its dashed text form, not the shorter form
        // Elasticsearch generates.
        String docId = id != null ? id : UUID.randomUUID().toString();
        // No version number is kept, unlike Elasticsearch, which raises a document's version on
        // each write.
        put(index, new SearchHit(type, docId, source, (Map<String, Object>) parsed));
        append(index, line(type, docId, parsed));
        return docId;
    }

    public synchronized SearchHit get(String index, String type, String id) {
        // An index that was never written gives null here, where Elasticsearch fails with an
        // index-missing error.
        for (Map.Entry<String, Map<String, SearchHit>> docs : types(index).entrySet()) {
            if (type == null || type.equals(docs.getKey())) {
                SearchHit hit = docs.getValue().get(id);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /**
     * The matching documents in the order they were first written.
     */
    public synchronized List<SearchHit> search(QueryBuilder query, String... indices) {
        List<SearchHit> hits = new ArrayList<SearchHit>();
        for (String index : indices) {
            for (Map<String, SearchHit> docs : types(index).values()) {
                for (SearchHit hit : docs.values()) {
                    if (query.matches(hit)) {
                        hits.add(hit);
                    }
                }
            }
        }
        return hits;
    }

    public synchronized void deleteByQuery(QueryBuilder query, String... indices) {
        for (String index : indices) {
            for (Map<String, SearchHit> docs : types(index).values()) {
                for (Iterator<SearchHit> it = docs.values().iterator(); it.hasNext(); ) {
                    SearchHit hit = it.next();
                    if (query.matches(hit)) {
                        it.remove();
                        append(index, line(hit.getType(), hit.getId(), null));
                    }
                }
            }
        }
    }

    /**
     * Rewrites each index file with only its live documents.
     */
    public synchronized void close() {
        if (dataDir == null) {
            return;
        }
        for (String index : indices.keySet()) {
            StringBuilder lines = new StringBuilder();
            for (Map<String, SearchHit> docs : types(index).values()) {
                for (SearchHit hit : docs.values()) {
                    lines.append(line(hit.getType(), hit.getId(), hit.getSource())).append('\n');
                }
            }
            try {
                File tmp = new File(dataDir, index + ".json.tmp");
                Files.write(tmp.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(tmp.toPath(), new File(dataDir, index + ".json").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private Map<String, Map<String, SearchHit>> types(String index) {
        Map<String, Map<String, SearchHit>> types = indices.get(index);
        return types != null ? types : Collections.<String, Map<String, SearchHit>>emptyMap();
    }

    private void put(String index, SearchHit hit) {
        if (!indices.containsKey(index)) {
            indices.put(index, new LinkedHashMap<String, Map<String, SearchHit>>());
        }
        Map<String, Map<String, SearchHit>> types = indices.get(index);
        if (!types.containsKey(hit.getType())) {
            types.put(hit.getType(), new LinkedHashMap<String, SearchHit>());
        }
        types.get(hit.getType()).put(hit.getId(), hit);
    }

    /**
     * A write line holds the source; a delete line has none.
     */
    private String line(String type, String id, Object source) {
        Map<String, Object> line = new LinkedHashMap<String, Object>();
        line.put("type", type);
        line.put("id", id);
        if (source != null) {
            line.put("source", source);
        }
        return json.toJson(line);
    }

    private void append(String index, String line) {
        if (dataDir == null) {
            return;
        }
        try {
            Files.createDirectories(dataDir.toPath());
            Files.write(new File(dataDir, index + ".json").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load(File file) {
        String index = file.getName().substring(0, file.getName().length() - ".json".length());
        try {
            for (String text : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (text.trim().isEmpty()) {
                    continue;
                }
                Map<String, Object> line = (Map<String, Object>) json.parse(text);
                String type = (String) line.get("type");
                String id = (String) line.get("id");
                Map<String, Object> source = (Map<String, Object>) line.get("source");
                if (source != null) {
                    put(index, new SearchHit(type, id, json.toJson(source), source));
                } else if (indices.containsKey(index) && indices.get(index).containsKey(type)) {
                    indices.get(index).get(type).remove(id);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
