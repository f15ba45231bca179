// Stand-in for the app's backend, for local runs and tests: answers the app's endpoints from data.txt and in-memory state.
package sambara.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SambaraServer {
    private static final String[] BILL = {"tg_pros_daftar", "jam_daftar", "pkb_pok", "pkb_den", "swd_pok", "swd_den",
            "adm_stnk", "adm_tnkb", "jumlah", "tg_akhir_pajak", "tg_akhir_stnkb"};

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, List<Map<String, String>>> data;
    private final List<Map<String, String>> vehicles;
    private final List<Map<String, String>> bills = new ArrayList<>();
    private final List<Map<String, Object>> complaints = new ArrayList<>();
    private final List<Map<String, Object>> cases = new ArrayList<>();
    private final List<Map<String, Object>> shipments = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Set<String> confirmed = new HashSet<>();
    private final Random random = new Random();
    private int sequence = 100;

    record Upload(String filename, byte[] bytes) { }

    record Reply(int status, String type, byte[] body) { }

    /**
     * Rebuilds the seeded kodebayar bills: a paid row is priced against the vehicle's due date
     * moved back one year. The row's own columns then override the computed ones, and status and
     * tg_akhir_pajak are written last so they win over the row.
     */
    private SambaraServer(int port) throws IOException {
        data = load();
        vehicles = table("kendaraan");
        for (Map<String, String> row : table("kodebayar")) {
            Map<String, String> v = vehicle(row.get("no_polisi"), row.get("kd_plat"));
            boolean paid = !row.get("tg_bayar_bank").isEmpty();
            Map<String, String> due = new HashMap<>(v);
            if (paid) {
                due.put("tg_akhir_pajak", LocalDate.parse(v.get("tg_akhir_pajak")).minusYears(1).toString());
            }
            Map<String, String> bill = bill(due, LocalDate.parse(row.get("tg_pros_daftar")));
            bill.putAll(row);
            bill.put("status", paid ? "3" : "1");
            bill.put("tg_akhir_pajak", v.get("tg_akhir_pajak"));
            bills.add(bill);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sambara-server");
            t.setDaemon(true);
            return t;
        });
        // Port 0 binds a free port; port() and baseUrl() report the one actually bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static SambaraServer start(int port) {
        try {
            return new SambaraServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("Server tidak dapat dijalankan: " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code "sent" to this phone number, or null. */
    public synchronized String lastSmsCode(String noHp) {
        return lastCodes.get(noHp);
    }

    public static void main(String[] args) throws InterruptedException {
        SambaraServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SAMBARA stand-in backend at " + server.baseUrl());
        new CountDownLatch(1).await();
    }

    // ---- data file ----

    private static Map<String, List<Map<String, String>>> load() throws IOException {
        // A classpath resource wins; otherwise the file named by the sambara.server.data property,
        // or the default path, is read.
        InputStream in = SambaraServer.class.getResourceAsStream("data.txt");
        if (in == null) {
            in = Files.newInputStream(Path.of(System.getProperty("sambara.server.data", "stubs/server/sambara/server/data.txt")));
        }
        Map<String, List<Map<String, String>>> tables = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String[] columns = null;
            List<Map<String, String>> rows = null;
            // A line "[name] col|col" opens a table; each later line is a row split on '|', where
            // -1 keeps trailing empty cells, missing cells become "" and a literal \n becomes a
            // newline. A row line needs a table header above it.
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[")) {
                    rows = new ArrayList<>();
                    tables.put(line.substring(1, line.indexOf(']')), rows);
                    columns = line.substring(line.indexOf(']') + 1).trim().split("\\|");
                    continue;
                }
                String[] values = line.split("\\|", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    String value = i < values.length ? values[i].trim().replace("\\n", "\n") : "";
                    row.put(columns[i], value.startsWith("today") ? day(value).toString() : value);
                }
                rows.add(row);
            }
        }
        return tables;
    }

    private static LocalDate day(String value) {
        // "today" is the current date, "today+30" thirty days later and "today-5" five days
        // earlier.
        return LocalDate.now().plusDays(value.length() > 5 ? Long.parseLong(value.substring(5).replace("+", "")) : 0);
    }

    private List<Map<String, String>> table(String name) {
        return data.getOrDefault(name, new ArrayList<>());
    }

    private String setting(String key) {
        for (Map<String, String> row : table("setting")) {
            if (row.get("kunci").equals(key)) {
                return row.get("nilai");
            }
        }
        return "";
    }

    private static String config(String property, String env, String fallback) {
        // A system property wins over the environment variable; an empty value counts as unset.
        String value = System.getProperty(property);
        if (value == null || value.isEmpty()) {
            value = System.getenv(env);
        }
        return value == null || value.isEmpty() ? fallback : value;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Path "/XMENU" gives ["XMENU"]; the root path gives [""], which route answers with
            // 404.
            String[] seg = ex.getRequestURI().getRawPath().substring(1).split("/");
            for (int i = 0; i < seg.length; i++) {
                seg[i] = URLDecoder.decode(seg[i], StandardCharsets.UTF_8);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            // Using the Host header makes image, page and link URLs point at the address the
            // client actually used.
            String base = host == null ? baseUrl() : "http://" + host + "/";
            Reply reply;
            if (seg[0].equals("page") || seg[0].equals("img")) {
                synchronized (this) {
                    reply = seg[0].equals("page") ? page(seg.length > 1 ? seg[1] : "", base) : image(seg.length > 1 ? seg[1] : "");
                }
            } else if (!authorized(ex.getRequestHeaders())) {
                reply = json(401, obj("success", false, "ket", "Akses ditolak"));
            } else {
                Map<String, String> p = new HashMap<>();
                Map<String, Upload> files = new HashMap<>();
                // Query fields are read first, so a body field with the same name replaces them.
                form(ex.getRequestURI().getRawQuery(), p);
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    multipart(body, type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), p, files);
                } else {
                    form(new String(body, StandardCharsets.UTF_8), p);
                }
                synchronized (this) {
                    reply = route(seg, p, files, base);
                }
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            byte[] body = json(obj("success", false, "ket", "Terjadi kesalahan pada server")).body();
            ex.sendResponseHeaders(500, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    // Credentials are read once, when the server starts.
    private final String up = config("sambara.api.up", "SAMBARA_API_UP", "sambara:sambara-lokal");
    private final String name = config("sambara.token.name", "SAMBARA_TOKEN_NAME", "X-Sambara-Token");
    private final String value = config("sambara.token.value", "SAMBARA_TOKEN_VALUE", "sambara-token-lokal");

    private boolean authorized(Headers headers) {
        Base64.Encoder b64 = Base64.getEncoder();
        // Both must match exactly: Authorization is "Basic " plus Base64 of the user:password
        // string, and the token header carries Base64 of the token value.
        return ("Basic " + b64.encodeToString(up.getBytes(StandardCharsets.UTF_8))).equals(headers.getFirst("Authorization"))
                && b64.encodeToString(value.getBytes(StandardCharsets.UTF_8)).equals(headers.getFirst(name));
    }

    private static void form(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Each part starts after its delimiter and CRLF; its header ends at the blank line, and its
     * value stops two bytes (the CRLF) before the next delimiter. Parts with a filename go to
     * files, the rest to p; the loop ends when no further delimiter or header end is found.
     */
    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, Upload> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attribute(head, "name");
            String filename = attribute(head, "filename");
            if (name != null && filename != null) {
                files.put(name, new Upload(filename, value));
            } else if (name != null) {
                p.put(name, new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Reply route(String[] seg, Map<String, String> p, Map<String, Upload> files, String base) {
        switch (seg[0]) {
            case "XMENU": return json(menu());
            case "XSLIDER": return json(slider(base));
            case "XLOKASI": return json(locations(p));
            case "XCEKBAYAR": return json(checkPayment(p));
            case "XINQUIRY": return json(inquiry(p, false));
            case "XINQUIRYFull": return json(inquiry(p, true));
            case "XLISTBANK": return json(banks(base));
            case "XSMSFORMAT": return json(smsFormat(p));
            case "XDOWNLOADBUKTIBAYAR": return receipt(seg);
            case "XDOWNLOADPANDUAN": return guide(seg);
            case "XLAYANAN": return json(list("layanan", "id"));
            case "XSYARAYKETENTUAN": return json(terms(p));
            case "XLISTURL": return json(listUrl(p, base));
            case "XPENGADUAN": return json(complaint(p, files));
            case "XDataByQRCode": return json(byQrCode(p));
            case "XTARIFEKSPEDISI": return json(tariffs(base));
            case "XINPUTPENGIRIMANSKKP": return json(shipment(p));
            case "XINPUTUPDATEKTPHP": return json(updateRequest(p));
            case "XSTATUSKEPEMILIKANKB": return json(list("kategori", "id"));
            case "XINPUTUSERVERIFKBM": return json(ownerCode(p, "verif"));
            case "XPROSESVERIFSMSKBM": return json(checkCode(p, "verif", p.get("kd_sms")));
            case "XINPUTVERIFKBM": return json(verification(p, files));
            case "XINPUTUSERPROTEKSIKBM": return json(ownerCode(p, "proteksi"));
            case "XPROSESPROTEKSISMSKBM": return json(checkCode(p, "proteksi", p.get("kd_sms")));
            case "XINPUTPROTEKSIKBM": return json(protect(p));
            case "XDAFTAR": return json(register(p));
            case "XFAQ": return json(list("faq", "id"));
            case "XGENKODESMSUPDATEKTPHP": return json(updateCode(p));
            case "XVERIFIKASIUPDATEKTPHP": return json(updateCommit(p));
            case "XBAYARBANK": return json(bankPayment(p));
            default: return json(404, obj("success", false, "ket", "Layanan tidak ditemukan"));
        }
    }

    // ---- lists ----

    private Map<String, Object> menu() {
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> r : table("menu")) {
            rows.add(obj("menu_id", num(r.get("menu_id")), "menu_name", r.get("menu_name"), "menu_seq", num(r.get("menu_seq")),
                    "menu_grup_id", num(r.get("menu_grup_id")), "menu_grup_name", r.get("menu_grup_name"),
                    "menu_grup_seq", num(r.get("menu_grup_seq")), "publish", num(r.get("publish"))));
        }
        return ok(rows);
    }

    private Map<String, Object> slider(String base) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> r : table("banner")) {
            if (r.get("aktif").equals("1")) {
                rows.add(obj("id", num(r.get("id")), "tipe_banner", num(r.get("tipe_banner")), "judul", r.get("judul"),
                        "url_image", base + "img/" + r.get("gambar") + ".png", "deskripsi", r.get("deskripsi").replace("{base}", base)));
            }
        }
        return ok(rows);
    }

    private Map<String, Object> locations(Map<String, String> p) {
        double lat = decimal(p.get("lat")), lng = decimal(p.get("lng"));
        // Distances are added and rows sorted nearest first only when both coordinates parse and
        // are not both zero; jarak is in kilometres, rounded to two decimals.
        boolean near = !Double.isNaN(lat) && !Double.isNaN(lng) && (lat != 0 || lng != 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> r : table("lokasi")) {
            Map<String, Object> row = obj("id", num(r.get("id")), "nama", r.get("nama"), "kode", r.get("kode"),
                    "alamat", r.get("alamat"), "telp", r.get("telp"), "lat", Double.parseDouble(r.get("lat")),
                    "lng", Double.parseDouble(r.get("lng")), "id_tipe_layanan", num(r.get("id_tipe_layanan")));
            if (near) {
                row.put("jarak", Math.round(haversine(lat, lng, (Double) row.get("lat"), (Double) row.get("lng")) * 100) / 100.0);
            }
            rows.add(row);
        }
        if (near) {
            rows.sort((a, b) -> Double.compare((Double) a.get("jarak"), (Double) b.get("jarak")));
        }
        return ok(new ArrayList<Object>(rows));
    }

    private static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        // Earth radius 6371 km, so one degree of latitude gives about 111.19 km.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Map<String, Object> banks(String base) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> r : table("bank")) {
            rows.add(obj("id", num(r.get("id")), "kode", r.get("kode"), "nama", r.get("nama"), "logo", r.get("logo"),
                    "url_logo", base + "img/" + r.get("logo"), "url_ebank", r.get("url_ebank").replace("{base}", base),
                    "sms_bank", Boolean.parseBoolean(r.get("sms_bank"))));
        }
        return ok(rows);
    }

    private Map<String, Object> tariffs(String base) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> r : table("ekspedisi")) {
            rows.add(obj("id", num(r.get("id")), "kode", r.get("kode"), "nama", r.get("nama"), "url_logo", base + "img/" + r.get("logo"),
                    "kode_paket", r.get("kode_paket"), "nama_paket", r.get("nama_paket"), "tarif", Double.parseDouble(r.get("tarif"))));
        }
        return ok(rows);
    }

    /** A table as JSON rows, with the id column as a number. */
    private Map<String, Object> list(String name, String idColumn) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> r : table(name)) {
            Map<String, Object> row = new LinkedHashMap<>(r);
            row.put(idColumn, num(r.get(idColumn)));
            rows.add(row);
        }
        return ok(rows);
    }

    private Map<String, Object> smsFormat(Map<String, String> p) {
        String code = trim(p.get("kode_bayar"));
        if (!code.isEmpty() && "1".equals(p.get("id_tipe_pembayaran"))) {
            Map<String, String> bill = billByCode(code);
            if (bill == null || bill.get("status").equals("3")) {
                return fail(bill == null ? "Kode bayar tidak ditemukan" : "Kode bayar sudah dibayar");
            }
        }
        for (Map<String, String> r : table("smsformat")) {
            if (r.get("id_bank").equals(p.get("id_bank")) && r.get("id_tipe_pembayaran").equals(p.get("id_tipe_pembayaran"))) {
                return ok(List.of(obj("nama_bank", r.get("nama_bank"), "no_tujuan", r.get("no_tujuan"), "format_pesan", r.get("format_pesan"))));
            }
        }
        return fail("Bank ini tidak melayani SMS banking untuk jenis pembayaran tersebut");
    }

    private Map<String, Object> terms(Map<String, String> p) {
        for (Map<String, String> r : table("syarat")) {
            if (r.get("id").equals(trim(p.get("id")))) {
                return ok(List.of(obj("id", num(r.get("id")), "descr", r.get("descr"))));
            }
        }
        return fail("Syarat dan ketentuan tidak ditemukan");
    }

    private Map<String, Object> listUrl(Map<String, String> p, String base) {
        for (Map<String, String> r : table("listurl")) {
            if (r.get("id").equals(trim(p.get("id")))) {
                Map<String, Object> answer = obj("success", true, "ket", r.get("nama"));
                answer.put("data", obj("id", num(r.get("id")), "nama", r.get("nama"), "url", base + "page/" + r.get("halaman")));
                return answer;
            }
        }
        return fail("Tautan tidak ditemukan");
    }

    private Reply page(String name, String base) {
        for (Map<String, String> r : table("halaman")) {
            if (r.get("nama").equals(name)) {
                String body = r.get("isi").replace("{base}", base);
                if (name.equals("monitoring")) {
                    long paid = bills.stream().filter(b -> b.get("status").equals("3")).count();
                    body += "<ul><li>Kode bayar diterbitkan: " + bills.size() + "</li><li>Sudah dibayar: " + paid
                            + "</li><li>Pengiriman dokumen: " + shipments.size() + "</li><li>Pengaduan: " + complaints.size() + "</li></ul>";
                }
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + r.get("judul") + "</title></head><body><h1>"
                        + r.get("judul") + "</h1>" + body + "</body></html>";
                return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Reply(404, "text/html; charset=utf-8", "<html><body>Halaman tidak ditemukan</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static Reply image(String name) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(name.hashCode() & 0x7F7F7F));
        g.fillRect(0, 0, 320, 160);
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(20, 60, 280, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---- vehicles and bills ----

    /** Finds a vehicle by "D-ABC-1234", "D-ABC-1234/1" or "D 1234 ABC"; the colour is preferred, not required. */
    private Map<String, String> vehicle(String plate, String colour) {
        // "D 1234 ABC" becomes "D-ABC-1234", "D 1234" becomes "D--1234", and "D-ABC-1234/1"
        // supplies colour "1" when none was given. The first plate match is kept unless a later
        // one also matches the colour.
        String key = trim(plate).toUpperCase();
        colour = trim(colour);
        if (key.contains("/")) {
            colour = colour.isEmpty() ? key.substring(key.indexOf('/') + 1) : colour;
            key = key.substring(0, key.indexOf('/'));
        }
        String[] words = key.trim().split("\\s+");
        if (!key.contains("-") && words.length >= 2) {
            key = words[0] + "-" + (words.length > 2 ? words[2] : "") + "-" + words[1];
        }
        key = key.replace(" ", "");
        Map<String, String> found = null;
        for (Map<String, String> v : vehicles) {
            if (v.get("no_polisi").equals(key) && (found == null || v.get("kd_plat").equals(colour))) {
                found = v;
            }
        }
        return found;
    }

    private static String display(String key) {
        // Reverses the key: "D-ABC-1234" shows as "D 1234 ABC"; the key needs two dashes.
        String[] part = key.split("-", -1);
        return (part[0] + " " + part[2] + " " + part[1]).trim();
    }

    private static String mask(String s) {
        // "MH1234567890" becomes "MH12****7890".
        return s.length() <= 8 ? s : s.substring(0, 4) + "*".repeat(s.length() - 8) + s.substring(s.length() - 4);
    }

    private static boolean renewal(Map<String, String> v) {
        return LocalDate.parse(v.get("tg_akhir_stnkb")).getYear() == LocalDate.parse(v.get("tg_akhir_pajak")).getYear();
    }

    private static String note(Map<String, String> v) {
        if (!v.get("blokir").isEmpty()) {
            return v.get("blokir");
        }
        return renewal(v) ? "STNK habis masa berlakunya tahun ini, perpanjangan 5 tahunan dilakukan di kantor Samsat" : null;
    }

    /** The tax bill of a vehicle as of a day: PKB with 2% a month late (max 24), SWDKLLJ, PNBP in the renewal year. */
    private static Map<String, String> bill(Map<String, String> v, LocalDate asOf) {
        long pkb = Long.parseLong(v.get("pkb")), swd = Long.parseLong(v.get("swd"));
        long late = ChronoUnit.DAYS.between(LocalDate.parse(v.get("tg_akhir_pajak")), asOf);
        // Months late round up and cap at 24: with pkb 1,000,000 and 45 days late, months is 2, so
        // pkb_den is 40,000 and swd_den equals swd. The six amounts fill BILL[2] to BILL[7].
        long months = late > 0 ? Math.min(24, (late + 29) / 30) : 0;
        long[] amounts = {pkb, pkb * 2 * months / 100, swd, months > 0 ? swd : 0,
                renewal(v) ? Long.parseLong(v.get("adm_stnk")) : 0, renewal(v) ? Long.parseLong(v.get("adm_tnkb")) : 0};
        Map<String, String> b = new LinkedHashMap<>();
        b.put("tg_pros_daftar", asOf.toString());
        b.put("jam_daftar", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")));
        long total = 0;
        for (int i = 0; i < amounts.length; i++) {
            b.put(BILL[i + 2], String.valueOf(amounts[i]));
            total += amounts[i];
        }
        b.put("jumlah", String.valueOf(total));
        b.put("tg_akhir_pajak", v.get("tg_akhir_pajak"));
        b.put("tg_akhir_stnkb", v.get("tg_akhir_stnkb"));
        return b;
    }

    private Map<String, String> billByCode(String code) {
        for (Map<String, String> b : bills) {
            if (b.get("kd_bayar").equals(code)) {
                return b;
            }
        }
        return null;
    }

    /** The latest bill of the vehicle with the given status ("1" unpaid, "3" paid), or of any status when null. */
    private Map<String, String> latestBill(Map<String, String> v, String status) {
        Map<String, String> found = null;
        for (Map<String, String> b : bills) {
            if (b.get("no_polisi").equals(v.get("no_polisi")) && b.get("kd_plat").equals(v.get("kd_plat"))
                    && (status == null || b.get("status").equals(status))) {
                found = b;
            }
        }
        return found;
    }

    private Map<String, Object> vehicleJson(Map<String, String> v, Map<String, String> bill, boolean owner) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("no_polisi", v.get("no_polisi"));
        m.put("kd_plat", v.get("kd_plat"));
        m.put("no_polisi_display", display(v.get("no_polisi")));
        for (String k : new String[]{"nm_merek_kb", "nm_model_kb", "th_buatan", "warna_kb", "no_rangka", "no_mesin"}) {
            m.put(k, v.get(k));
        }
        m.put("no_rangka_display", mask(v.get("no_rangka")));
        m.put("no_mesin_display", mask(v.get("no_mesin")));
        for (String k : BILL) {
            m.put(k, bill.get(k));
        }
        for (String k : new String[]{"milik_ke", "wilayah", "kd_wil", "kd_wil_proses"}) {
            m.put(k, v.get(k));
        }
        m.put("ket", note(v));
        m.put("is_protek", v.get("proteksi").equals("1") ? "1" : "");
        if (owner) {
            m.put("no_ktp", v.get("no_ktp"));
        }
        return m;
    }

    private Map<String, Object> inquiry(Map<String, String> p, boolean owner) {
        Map<String, String> v = vehicle(p.get("no_polisi"), p.get("kode_plat"));
        if (v == null) {
            Map<String, Object> answer = fail("Data kendaraan dengan nomor polisi tersebut tidak ditemukan");
            answer.put("kd_status", "0");
            return answer;
        }
        Map<String, String> open = latestBill(v, "1");
        boolean blocked = !v.get("blokir").isEmpty();
        Map<String, Object> answer = obj("success", true, "kd_status", blocked ? "E" : "2",
                "ket", blocked ? v.get("blokir") : "Data kendaraan ditemukan");
        answer.put("data", List.of(vehicleJson(v, open != null ? open : bill(v, LocalDate.now()), owner)));
        return answer;
    }

    private Map<String, Object> checkPayment(Map<String, String> p) {
        Map<String, String> v = vehicle(p.get("no_polisi"), p.get("kode_plat"));
        Map<String, String> last = v == null ? null : latestBill(v, null);
        String reason = v == null ? "Data kendaraan tidak ditemukan" : last == null ? "Kendaraan belum memiliki kode bayar"
                : last.get("status").equals("1") ? "Tagihan pajak kendaraan ini belum dibayar" : null;
        if (reason != null) {
            return obj("success", false, "kd_status", "0", "ket", reason, "tg_bayar_bank", "", "nm_bank", "", "data", List.of());
        }
        Map<String, Object> row = vehicleJson(v, last, true);
        for (String k : new String[]{"kd_bayar", "no_ktp", "qrcode", "tg_bayar_bank", "nm_bank"}) {
            row.put(k, last.get(k));
        }
        row.put("kd_status", "3");
        return obj("success", true, "kd_status", "3", "ket", "Sudah dibayar", "tg_bayar_bank", last.get("tg_bayar_bank"),
                "nm_bank", last.get("nm_bank"), "data", List.of(row));
    }

    private String newCode(String prefix, String region) {
        String code;
        // Code is prefix, region, yyMMdd and a six-digit counter that starts at 000100 and is
        // shared with shipment codes; codes already on a bill are skipped.
        do {
            code = prefix + region + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + String.format("%06d", sequence++);
        } while (billByCode(code) != null);
        return code;
    }

    private Map<String, Object> register(Map<String, String> p) {
        String nik = trim(p.get("no_ktp")), hp = trim(p.get("no_hp"));
        Map<String, String> v = vehicle(p.get("no_polisi"), p.get("kd_plat"));
        // The first failing check in this order gives the reply; a vehicle with an unpaid bill
        // gets that bill back instead of a new one.
        String reason = !nik.matches("\\d{16}") ? "NIK harus 16 digit angka"
                : v == null ? "Data kendaraan tidak ditemukan"
                : !v.get("no_rangka").equalsIgnoreCase(trim(p.get("no_rangka"))) ? "Nomor rangka tidak sesuai dengan data kendaraan"
                : !hp.isEmpty() && !phone(hp) ? "Nomor handphone tidak valid"
                : !v.get("blokir").isEmpty() ? v.get("blokir")
                : v.get("proteksi").equals("1") ? "Kendaraan dalam proteksi kepemilikan, pendaftaran online tidak dapat dilakukan"
                : renewal(v) ? note(v) : null;
        if (reason != null) {
            return fail(reason);
        }
        Map<String, String> bill = latestBill(v, "1");
        String ket = "Kendaraan sudah memiliki kode bayar yang belum dibayar";
        if (bill == null) {
            // A new bill is made only when tax falls due within six months from today.
            if (LocalDate.parse(v.get("tg_akhir_pajak")).isAfter(LocalDate.now().plusMonths(6))) {
                return fail("Pajak kendaraan belum jatuh tempo, pendaftaran dibuka 6 bulan sebelum jatuh tempo");
            }
            bill = bill(v, LocalDate.now());
            bill.put("kd_bayar", newCode(setting("kode_provinsi"), v.get("kd_wil")));
            bill.put("no_polisi", v.get("no_polisi"));
            bill.put("kd_plat", v.get("kd_plat"));
            bill.put("no_ktp", nik);
            bill.put("no_hp", hp);
            bill.put("kode_jenis", trim(p.get("kode_jenis")));
            bill.put("status", "1");
            bill.put("tg_bayar_bank", "");
            bill.put("nm_bank", "");
            bill.put("qrcode", "");
            bills.add(bill);
            ket = "Pendaftaran berhasil, kode bayar " + bill.get("kd_bayar");
        }
        Map<String, Object> row = vehicleJson(v, bill, false);
        row.put("kd_bayar", bill.get("kd_bayar"));
        return obj("success", true, "ket", ket, "data", List.of(row));
    }

    /** The outside world's bank: marks a payment code paid today; the tax is then paid for one more year. */
    private Map<String, Object> bankPayment(Map<String, String> p) {
        Map<String, String> bill = billByCode(trim(p.get("kd_bayar")));
        String bank = trim(p.get("nm_bank"));
        String reason = bill == null ? "Kode bayar tidak ditemukan" : bill.get("status").equals("3") ? "Kode bayar sudah dibayar"
                : bank.isEmpty() ? "Nama bank wajib diisi" : null;
        if (reason != null) {
            return fail(reason);
        }
        // The vehicle row is changed in place, so later inquiries see the new due dates; renewal
        // is tested before the due date moves, adding five years to the STNK date in that year.
        Map<String, String> v = vehicle(bill.get("no_polisi"), bill.get("kd_plat"));
        LocalDate due = LocalDate.parse(v.get("tg_akhir_pajak"));
        if (renewal(v)) {
            v.put("tg_akhir_stnkb", LocalDate.parse(v.get("tg_akhir_stnkb")).plusYears(5).toString());
        }
        v.put("tg_akhir_pajak", due.plusYears(1).toString());
        bill.put("status", "3");
        bill.put("tg_bayar_bank", LocalDate.now().toString());
        bill.put("nm_bank", bank);
        bill.put("qrcode", String.format("QR-ESKKP-%08X", random.nextInt()));
        bill.put("tg_akhir_pajak", v.get("tg_akhir_pajak"));
        bill.put("tg_akhir_stnkb", v.get("tg_akhir_stnkb"));
        return obj("success", true, "ket", "Pembayaran kode bayar " + bill.get("kd_bayar") + " berhasil", "data",
                List.of(obj("kd_bayar", bill.get("kd_bayar"), "no_polisi", bill.get("no_polisi"), "jumlah", bill.get("jumlah"),
                        "tg_bayar_bank", bill.get("tg_bayar_bank"), "nm_bank", bank, "qrcode", bill.get("qrcode"))));
    }

    private Map<String, Object> byQrCode(Map<String, String> p) {
        for (Map<String, String> b : bills) {
            if (!b.get("qrcode").isEmpty() && b.get("qrcode").equals(trim(p.get("qrcode")))) {
                Map<String, String> v = vehicle(b.get("no_polisi"), b.get("kd_plat"));
                Map<String, Object> answer = obj("success", true, "ket", "Data ditemukan");
                answer.put("data", obj("nama", v.get("nama"), "alamat", v.get("alamat"), "norangka", v.get("no_rangka"),
                        "nomesin", v.get("no_mesin"), "merek", v.get("nm_merek_kb"), "model", v.get("nm_model_kb"),
                        "tahun", v.get("th_buatan"), "warnakb", v.get("warna_kb"), "jumlah", b.get("jumlah"),
                        "tg_akhir_pajak", b.get("tg_akhir_pajak"), "tg_akhir_stnkb", b.get("tg_akhir_stnkb"),
                        "milik_ke", v.get("milik_ke"), "kd_bayar", b.get("kd_bayar"), "tgl_bayar", b.get("tg_bayar_bank"),
                        "nopol", display(v.get("no_polisi"))));
                return answer;
            }
        }
        return fail("Data QR Code tidak ditemukan");
    }

    private Map<String, Object> shipment(Map<String, String> p) {
        Map<String, String> bill = billByCode(trim(p.get("kd_bayar")));
        Map<String, String> tariff = null;
        for (Map<String, String> r : table("ekspedisi")) {
            if (r.get("kode").equals(p.get("kd_ekspedisi")) && r.get("kode_paket").equals(p.get("kd_paket"))) {
                tariff = r;
            }
        }
        boolean twice = shipments.stream().anyMatch(s -> s.get("kd_bayar").equals(trim(p.get("kd_bayar"))));
        String reason = bill == null || !bill.get("status").equals("3") ? "Kode bayar tidak ditemukan atau belum dibayar"
                : twice ? "Pengiriman untuk kode bayar ini sudah terdaftar"
                : tariff == null ? "Ekspedisi atau paket tidak tersedia"
                : !phone(trim(p.get("no_hp"))) ? "Nomor handphone tidak valid"
                : trim(p.get("al_pemilik")).isEmpty() ? "Alamat pengiriman wajib diisi" : null;
        if (reason != null) {
            return fail(reason);
        }
        Map<String, Object> s = new LinkedHashMap<>(p);
        s.put("id", shipments.size() + 1);
        s.put("biaya", Double.parseDouble(tariff.get("tarif")));
        s.put("kd_bayar_ekspedisi", newCode(setting("kode_ekspedisi"), "00"));
        s.put("no_resi", "");
        s.put("status_proses", 1);
        shipments.add(s);
        Map<String, Object> answer = obj("success", true, "ket", "Permintaan pengiriman tersimpan");
        answer.put("data", obj("id", s.get("id"), "kd_bayar_ekspedisi", s.get("kd_bayar_ekspedisi"), "biaya", s.get("biaya"),
                "no_resi", ""));
        return answer;
    }

    private Map<String, Object> complaint(Map<String, String> p, Map<String, Upload> files) {
        String[] fields = {"nama", "email", "judul", "deskripsi"};
        for (String f : fields) {
            if (trim(p.get(f)).isEmpty()) {
                return fail("Nama, email, judul dan isi pengaduan wajib diisi");
            }
        }
        if (!trim(p.get("email")).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail("Format email tidak valid");
        }
        Map<String, Object> c = new LinkedHashMap<>(p);
        String ticket = String.format("ADU-%06d", complaints.size() + 1);
        c.put("tiket", ticket);
        c.put("image", files.get("image"));
        complaints.add(c);
        Upload image = files.get("image");
        return obj("success", true, "ket", "Terima kasih, pengaduan Anda diterima dengan nomor tiket " + ticket
                + (image == null ? "" : " (lampiran " + image.filename() + ", " + image.bytes().length + " byte)"));
    }

    // ---- SMS codes, verification, protection, NIK/phone update (success is an int) ----

    private static Map<String, Object> refuse(String status, String ket) {
        return obj("success", 0, "kd_status", status, "ket", ket, "data", List.of());
    }

    private void sendCode(String purpose, String rangka, String hp) {
        // A new code replaces any earlier one for the same purpose, frame number and phone;
        // lastCodes keeps only the latest code per phone.
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(purpose + "|" + rangka.toUpperCase() + "|" + hp, code);
        lastCodes.put(hp, code);
        System.out.println("SMS to " + hp + " from " + setting("sms_sender") + ": Kode verifikasi SAMBARA: " + code);
    }

    private Map<String, Object> codeSent(String hp) {
        return obj("success", 1, "kd_status", "1", "ket", "Kode verifikasi telah dikirim", "data",
                List.of(obj("ket", "Kode verifikasi dikirim ke nomor " + hp, "no_hp", hp, "no_sms", setting("sms_sender"))));
    }

    private Map<String, Object> ownerCode(Map<String, String> p, String purpose) {
        Map<String, String> v = vehicle(p.get("no_polisi"), p.get("kd_plat"));
        if (v == null || !v.get("no_rangka").equalsIgnoreCase(trim(p.get("no_rangka")))) {
            return refuse("0", "Data kendaraan tidak sesuai");
        }
        if (v.get("proteksi").equals("1")) {
            return refuse("12", "Kendaraan sudah dalam proteksi kepemilikan");
        }
        if (!v.get("no_ktp").equals(trim(p.get("no_ktp"))) || v.get("no_hp").isEmpty()) {
            return refuse("10", "Data NIK atau nomor handphone pemilik belum terdaftar. Silakan perbarui data KTP dan nomor handphone.");
        }
        boolean verified = cases.stream().anyMatch(c -> c.get("no_rangka").equals(v.get("no_rangka")));
        if (purpose.equals("verif") && verified) {
            return refuse("11", "Kepemilikan kendaraan sudah diverifikasi. Anda dapat melanjutkan ke proteksi kepemilikan.");
        }
        sendCode(purpose, v.get("no_rangka"), v.get("no_hp"));
        return codeSent(v.get("no_hp"));
    }

    private Map<String, Object> checkCode(Map<String, String> p, String purpose, String code) {
        String hp = trim(p.get("no_hp"));
        String key = purpose + "|" + trim(p.get("no_rangka")).toUpperCase() + "|" + hp;
        String sent = codes.get(key);
        if (sent == null || !sent.equals(trim(code))) {
            return refuse("0", sent == null ? "Kode verifikasi belum diminta untuk nomor ini" : "Kode verifikasi salah");
        }
        // A code works once; the confirmed key is what verification, protection or the NIK/phone
        // update then consumes.
        codes.remove(key);
        confirmed.add(key);
        return obj("success", 1, "ket", "Kode verifikasi benar", "data", List.of(obj("ket", "Kode verifikasi benar", "kd_sms", sent, "no_hp", hp)));
    }

    private Map<String, Object> verification(Map<String, String> p, Map<String, Upload> files) {
        String key = "verif|" + trim(p.get("no_rangka")).toUpperCase() + "|" + trim(p.get("no_hp"));
        Map<String, String> v = vehicle(p.get("no_polisi"), "");
        String category = trim(p.get("kd_verifikasi"));
        List<String> needed = new ArrayList<>(List.of("file_foto_ktp", "file_foto_ttd"));
        // Category 1 also needs both curi photos, category 4 the damage photo; an empty upload
        // counts as missing.
        needed.addAll(category.equals("1") ? List.of("file_foto_curi1", "file_foto_curi2")
                : category.equals("4") ? List.of("file_foto_kerusakan") : List.of());
        String missing = needed.stream().filter(f -> files.get(f) == null || files.get(f).bytes().length == 0).findFirst().orElse(null);
        String reason = !confirmed.contains(key) ? "Nomor handphone belum diverifikasi dengan kode SMS"
                : v == null || !v.get("no_rangka").equalsIgnoreCase(trim(p.get("no_rangka"))) ? "Data kendaraan tidak sesuai"
                : table("kategori").stream().noneMatch(k -> k.get("id").equals(category)) ? "Kategori kepemilikan tidak dikenal"
                : missing != null ? Map.of("file_foto_ktp", "Foto KTP", "file_foto_ttd", "Tanda tangan", "file_foto_curi1", "Foto SKPD",
                        "file_foto_curi2", "Foto SRT", "file_foto_kerusakan", "Foto kerusakan").get(missing) + " wajib diunggah" : null;
        if (reason != null) {
            return refuse("0", reason);
        }
        confirmed.remove(key);
        Map<String, Object> c = new LinkedHashMap<>(p);
        c.put("no_rangka", v.get("no_rangka"));
        c.put("berkas", new HashMap<>(files));
        cases.add(c);
        return obj("success", 1, "ket", String.format("Verifikasi kepemilikan tersimpan dengan nomor VRF-%06d (%d berkas)",
                cases.size(), files.size()), "data", List.of(obj("id", cases.size())));
    }

    private Map<String, Object> protect(Map<String, String> p) {
        String key = "proteksi|" + trim(p.get("no_rangka")).toUpperCase() + "|" + trim(p.get("no_hp"));
        Map<String, String> v = vehicle(p.get("no_polisi"), "");
        // The e-KTP path sends no phone: the owner proved the NIK with the card read on the phone.
        boolean ektp = trim(p.get("no_hp")).isEmpty() && v != null && v.get("no_ktp").equals(trim(p.get("no_ktp")));
        if (!(confirmed.contains(key) || ektp) || v == null || !v.get("no_rangka").equalsIgnoreCase(trim(p.get("no_rangka")))) {
            return refuse("0", v == null ? "Data kendaraan tidak sesuai" : "Nomor handphone belum diverifikasi dengan kode SMS");
        }
        confirmed.remove(key);
        v.put("proteksi", "1");
        return obj("success", 1, "ket", "Proteksi kepemilikan kendaraan " + display(v.get("no_polisi")) + " berhasil",
                "data", List.of(obj("no_polisi", v.get("no_polisi"), "tg_proteksi", LocalDate.now().toString())));
    }

    private Map<String, Object> updateRequest(Map<String, String> p) {
        Map<String, String> v = vehicle(p.get("no_polisi"), p.get("kd_plat"));
        String reason = !trim(p.get("usr_no_ktp")).matches("\\d{16}") ? "NIK harus 16 digit angka"
                : !phone(trim(p.get("usr_no_hp"))) ? "Nomor handphone tidak valid"
                : v == null ? "Data kendaraan tidak ditemukan"
                : !v.get("no_rangka").equalsIgnoreCase(trim(p.get("usr_no_rangka"))) ? "Nomor rangka tidak sesuai dengan data kendaraan" : null;
        if (reason != null) {
            return refuse("0", reason);
        }
        return obj("success", 1, "ket", "Data kendaraan sesuai", "data", List.of(obj("nm_merek_kb", v.get("nm_merek_kb"),
                "nm_model_kb", v.get("nm_model_kb"), "th_buatan", v.get("th_buatan"), "warna_kb", v.get("warna_kb"),
                "no_rangka", v.get("no_rangka"), "no_mesin", v.get("no_mesin"))));
    }

    private Map<String, String> vehicleByFrame(String rangka) {
        return vehicles.stream().filter(v -> v.get("no_rangka").equalsIgnoreCase(trim(rangka))).findFirst().orElse(null);
    }

    private Map<String, Object> updateCode(Map<String, String> p) {
        String hp = trim(p.get("no_hp"));
        Map<String, String> v = vehicleByFrame(p.get("no_rangka"));
        String reason = !trim(p.get("nik")).matches("\\d{16}") ? "NIK harus 16 digit angka"
                : !phone(hp) ? "Nomor handphone tidak valid" : v == null ? "Nomor rangka tidak ditemukan" : null;
        if (reason != null) {
            return refuse("0", reason);
        }
        sendCode("ktphp", v.get("no_rangka"), hp);
        return codeSent(hp);
    }

    private Map<String, Object> updateCommit(Map<String, String> p) {
        Map<String, Object> check = checkCode(p, "ktphp", p.get("kd_sms"));
        Map<String, String> v = vehicleByFrame(p.get("no_rangka"));
        // A wrong or unrequested code is returned as checkCode gave it; a right code with an
        // unknown frame or a bad NIK gets a refusal, though the code is already used.
        if (!check.get("success").equals(1) || v == null || !trim(p.get("nik")).matches("\\d{16}")) {
            return check.get("success").equals(1) ? refuse("0", "Data tidak valid") : check;
        }
        confirmed.remove("ktphp|" + v.get("no_rangka").toUpperCase() + "|" + trim(p.get("no_hp")));
        v.put("no_ktp", trim(p.get("nik")));
        v.put("no_hp", trim(p.get("no_hp")));
        return obj("success", 1, "ket", "Data KTP dan nomor handphone berhasil diperbarui", "data",
                List.of(obj("no_ktp", v.get("no_ktp"), "no_hp", v.get("no_hp"))));
    }

    private static boolean phone(String hp) {
        // "081234567890" passes: prefix 0, then 8, then ten digits, within the 7 to 11 allowed.
        return hp.matches("(\\+62|62|0)8\\d{7,11}");
    }

    // ---- PDF ----

    private Reply receipt(String[] seg) {
        Map<String, String> v = seg.length > 2 ? vehicle(seg[1], seg[2]) : null;
        Map<String, String> b = v == null ? null : latestBill(v, "3");
        if (b == null) {
            return json(404, obj("success", false, "ket", "Bukti bayar tidak ditemukan"));
        }
        List<String> lines = new ArrayList<>(List.of(
                "Kode Bayar: " + b.get("kd_bayar"),
                "Nomor Polisi: " + display(v.get("no_polisi")),
                "Pemilik: " + v.get("nama"),
                "Alamat: " + v.get("alamat"),
                "Kendaraan: " + v.get("nm_merek_kb") + " " + v.get("nm_model_kb") + " / " + v.get("th_buatan") + " / " + v.get("warna_kb"),
                "No. Rangka / Mesin: " + v.get("no_rangka") + " / " + v.get("no_mesin"),
                "", "PKB Pokok: " + rp(b.get("pkb_pok")), "PKB Denda: " + rp(b.get("pkb_den")),
                "SWDKLLJ Pokok: " + rp(b.get("swd_pok")), "SWDKLLJ Denda: " + rp(b.get("swd_den")),
                "PNBP STNK: " + rp(b.get("adm_stnk")), "PNBP TNKB: " + rp(b.get("adm_tnkb")), "Jumlah: " + rp(b.get("jumlah")),
                "", "Tanggal Bayar: " + b.get("tg_bayar_bank"), "Bank: " + b.get("nm_bank"),
                "Pajak Berlaku s.d.: " + b.get("tg_akhir_pajak"), "STNK Berlaku s.d.: " + b.get("tg_akhir_stnkb"),
                "Kode QR: " + b.get("qrcode")));
        return new Reply(200, "application/pdf", pdf("SAMBARA - Bukti Pembayaran PKB (e-SKKP)", lines));
    }

    private Reply guide(String[] seg) {
        List<String> lines = new ArrayList<>();
        for (Map<String, String> r : table("panduan")) {
            if (seg.length > 1 && r.get("id").equals(seg[1])) {
                lines.add(r.get("baris"));
            }
        }
        return lines.isEmpty() ? json(404, obj("success", false, "ket", "Panduan tidak ditemukan"))
                : new Reply(200, "application/pdf", pdf("Panduan Aplikasi SAMBARA", lines));
    }

    private static String rp(String amount) {
        return "Rp " + String.format("%,d", Long.parseLong(amount)).replace(',', '.');
    }

    /** A one-page PDF 1.4 with a title and lines of Helvetica text. */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 50 790 Td (" + pdfText(title) + ") Tj /F1 11 Tf 0 -30 Td 16 TL\n");
        for (String line : lines) {
            // Lines wrap every 95 characters; an empty line still writes one empty string, keeping
            // a blank row.
            for (int i = 0; i < Math.max(1, line.length()); i += 95) {
                text.append('(').append(pdfText(line.substring(i, Math.min(line.length(), i + 95)))).append(") Tj T*\n");
            }
        }
        text.append("ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        // Offsets count chars, which equal bytes because every text character is escaped or
        // replaced with '?' above 255 and the output is ISO-8859-1.
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(c == '(' || c == ')' || c == '\\' ? "\\" + c : c < 32 || c > 255 ? "?" : String.valueOf(c));
        }
        return b.toString();
    }

    // ---- JSON ----

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> ok(List<Object> rows) {
        return obj("success", true, "ket", rows.isEmpty() ? "Data kosong" : "Data ditemukan", "data", rows);
    }

    private static Map<String, Object> fail(String ket) {
        return obj("success", false, "ket", ket, "data", List.of());
    }

    private static Reply json(Map<String, Object> answer) {
        return json(200, answer);
    }

    private static Reply json(int status, Map<String, Object> answer) {
        return new Reply(status, "application/json; charset=utf-8", json((Object) answer).getBytes(StandardCharsets.UTF_8));
    }

    static String json(Object value) {
        StringBuilder b = new StringBuilder();
        write(b, value);
        return b.toString();
    }

    private static void write(StringBuilder b, Object value) {
        if (value == null) {
            b.append("null");
        } else if (value instanceof Map<?, ?> map) {
            b.append('{');
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Upload entries held in complaint and case records are left out of the JSON.
                if (!(e.getValue() instanceof Upload)) {
                    b.append(b.charAt(b.length() - 1) == '{' ? "" : ",");
                    write(b, e.getKey().toString());
                    b.append(':');
                    write(b, e.getValue());
                }
            }
            b.append('}');
        } else if (value instanceof List<?> list) {
            b.append('[');
            for (int i = 0; i < list.size(); i++) {
                b.append(i == 0 ? "" : ",");
                write(b, list.get(i));
            }
            b.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            b.append(value);
        } else {
            b.append('"');
            for (char c : value.toString().toCharArray()) {
                b.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : c == '\t' ? "\\t"
                        : c < 32 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            b.append('"');
        }
    }

    // ---- small helpers ----

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static int num(String s) {
        // A malformed number throws, and handle then answers 500.
        return Integer.parseInt(s.trim());
    }

    private static double decimal(String s) {
        try {
            return Double.parseDouble(trim(s));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
