// Part of the backend stand-in for api.php (which can't be had): the in-memory data store, loaded
// from seed.json on the class path, plus the files the server holds and serves under /files/.
package co.com.calvodor.realtimesecurity.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store {

    /**
     * A seed string "@hoy", "@hoy+N" or "@hoy-N", optionally followed by " HH:mm", is a date N days
     * from the day the server starts, so seeded due dates and records stay current.
     */
    private static final Pattern FECHA_RELATIVA =
            Pattern.compile("^@hoy([+-]\\d+)?( \\d{2}:\\d{2}(:\\d{2})?)?$");

    private final JSONObject tables;
    private final String baseUrl;
    private final Map<String, Long> ids = new HashMap<>();
    private final Map<Integer, String> fileNames = new HashMap<>();
    private final Map<Integer, byte[]> fileData = new HashMap<>();

    public Store(String baseUrl) throws IOException, JSONException {
        this.baseUrl = baseUrl;
        InputStream in = Store.class.getResourceAsStream("seed.json");
        if (in == null) {
            throw new IOException("seed.json not found on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            tables = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
        resolverFechas(tables);
    }

    /** The named table; an empty one is created when it is missing. */
    public synchronized JSONArray table(String name) {
        JSONArray t = tables.optJSONArray(name);
        if (t == null) {
            t = new JSONArray();
            try {
                tables.put(name, t);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return t;
    }

    /** The table's rows as a new list (the rows themselves are the stored objects). */
    public synchronized List<JSONObject> rows(String name) {
        JSONArray t = table(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < t.length(); i++) {
            JSONObject row = t.optJSONObject(i);
            if (row != null) {
                list.add(row);
            }
        }
        return list;
    }

    /** The first row whose key equals value as text, or null. */
    public synchronized JSONObject find(String table, String key, String value) {
        if (value == null) {
            return null;
        }
        for (JSONObject row : rows(table)) {
            if (value.equals(str(row, key))) {
                return row;
            }
        }
        return null;
    }

    /** Adds the row to the table. */
    public synchronized void add(String table, JSONObject row) {
        table(table).put(row);
    }

    /**
     * A new numeric id for the table, greater than every numeric "id…" value its rows hold, so it
     * never repeats one.
     */
    public synchronized String nextId(String table) {
        Long last = ids.get(table);
        if (last == null) {
            long max = 0;
            for (JSONObject row : rows(table)) {
                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    if (k.startsWith("id")) {
                        try {
                            max = Math.max(max, Long.parseLong(str(row, k)));
                        } catch (NumberFormatException ignored) {
                            // not a numeric id
                        }
                    }
                }
            }
            last = max;
        }
        last = last + 1;
        ids.put(table, last);
        return Long.toString(last);
    }

    /**
     * One page of rows: reginicio is the 0-based offset ("" = 0), cantidad the page size
     * ("" = no limit). An offset past the end gives an empty page.
     */
    public static List<JSONObject> page(List<JSONObject> rows, String reginicio, String cantidad) {
        int start = entero(reginicio, 0);
        if (start < 0) {
            start = 0;
        }
        int size = entero(cantidad, 0);
        if (start >= rows.size()) {
            return new ArrayList<>();
        }
        int end = size > 0 ? Math.min(rows.size(), start + size) : rows.size();
        return new ArrayList<>(rows.subList(start, end));
    }

    /** Stores the file and returns its absolute URL on this server. */
    public synchronized String putFile(String name, byte[] data) {
        int n = fileNames.size() + 1;
        String safe = nombreSeguro(name);
        fileNames.put(n, safe);
        fileData.put(n, data == null ? new byte[0] : data);
        return baseUrl + "/files/" + n + "/" + safe;
    }

    /** The file stored under number n and name, or null. */
    public synchronized byte[] file(int n, String name) {
        String stored = fileNames.get(n);
        if (stored == null || !stored.equals(name)) {
            return null;
        }
        return fileData.get(n);
    }

    /** Decodes Base64 text as Android's Base64.DEFAULT writes it (line breaks are dropped). */
    public byte[] decodeBase64(String text) {
        if (text == null) {
            return new byte[0];
        }
        return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    }

    // ---- helpers shared by the metodo groups ----

    /** The value as text; "" when it is missing or JSON null. */
    public static String str(JSONObject o, String key) {
        if (o == null || key == null) {
            return "";
        }
        Object v = o.opt(key);
        if (v == null || v == JSONObject.NULL) {
            return "";
        }
        return v.toString();
    }

    /** The list as a JSON array. */
    public static JSONArray array(List<JSONObject> rows) {
        JSONArray a = new JSONArray();
        for (JSONObject row : rows) {
            a.put(row);
        }
        return a;
    }

    /** Today's date moved by the given number of days, as yyyy-MM-dd. */
    public static String fecha(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** The current time as yyyy-MM-dd HH:mm:ss. */
    public static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
    }

    static int entero(String text, int porDefecto) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return porDefecto;
        }
    }

    static String extension(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** A content type for the file name's extension. */
    static String contentType(String name) {
        switch (extension(name)) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "pdf":
                return "application/pdf";
            case "txt":
                return "text/plain; charset=utf-8";
            case "csv":
                return "text/csv; charset=utf-8";
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "doc":
                return "application/msword";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xls":
                return "application/vnd.ms-excel";
            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            default:
                return "application/octet-stream";
        }
    }

    /** The last path segment with only letters, digits, '.', '_' and '-', never empty nor hidden. */
    private static String nombreSeguro(String name) {
        String n = name == null ? "" : name;
        n = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1);
        n = n.replaceAll("[^A-Za-z0-9._-]", "_");
        while (n.startsWith(".")) {
            n = n.substring(1);
        }
        return n.isEmpty() ? "archivo" : n;
    }

    private static void resolverFechas(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            JSONArray names = o.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String k = names.getString(i);
                Object v = o.get(k);
                if (v instanceof String) {
                    o.put(k, fechaRelativa((String) v));
                } else {
                    resolverFechas(v);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.get(i);
                if (v instanceof String) {
                    a.put(i, fechaRelativa((String) v));
                } else {
                    resolverFechas(v);
                }
            }
        }
    }

    private static String fechaRelativa(String v) {
        Matcher m = FECHA_RELATIVA.matcher(v);
        if (!m.matches()) {
            return v;
        }
        int dias = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
        return fecha(dias) + (m.group(2) == null ? "" : m.group(2));
    }
}
