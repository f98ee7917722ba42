// Stand-in for the shop's PKopitiam POS server on the LAN (TCP 8866 queries, TCP 6688 postings).
// Written from the order app's callers (see protocol.md), not the real thing: it serves master data
// from a JSON file, numbers and keeps the orders it receives, answers table status and table order
// info from them, moves orders between tables, prints pro-forma bills to the console and keeps
// product balances (master balance + posted adjustments). State lives in memory only.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PosServer {
    static final int QUERY_PORT = 8866;
    static final int POSTING_PORT = 6688;
    private static final String[] MASTER_ARRAYS = {"setting", "floor", "table", "category", "product", "addon",
            "addon_assignment", "instruction", "instruction_assignment", "gst", "printer", "user"};
    private static final Pattern ACTION = Pattern.compile("<action>(.*?)</action>", Pattern.DOTALL);
    private static final Pattern VALUE = Pattern.compile("<value>(.*?)</value>", Pattern.DOTALL);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String RULE = "----------------------------------------";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String masterLine;
    private final String companyName;
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, String> printerNames = new HashMap<>();

    private final List<Order> orders = new ArrayList<>();
    private final Map<String, BigDecimal> adjustments = new HashMap<>();
    private int lastOrderNo = 0;
    private ServerSocket querySocket;
    private ServerSocket postingSocket;
    private final List<Thread> listeners = new ArrayList<>();

    private static class Order {
        int no;
        String table, pax, user, priority, time;
        BigDecimal beforeGst, gst, rounding, total;
        final List<Line> lines = new ArrayList<>();
    }

    private static class Line {
        String code, name, remark, uom;
        BigDecimal qty, price, serviceCharge, amount;
        final List<String[]> addons = new ArrayList<>();   // {name, qty}
        final List<String> instructions = new ArrayList<>();
    }

    public PosServer(File masterDataFile) throws IOException {
        JsonObject master;
        try (Reader in = Files.newBufferedReader(masterDataFile.toPath(), StandardCharsets.UTF_8)) {
            master = JsonParser.parseReader(in).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Cannot read master data " + masterDataFile + ": " + e.getMessage(), e);
        }
        for (String name : MASTER_ARRAYS) {
            if (!master.has(name) || !master.get(name).isJsonArray()) {
                throw new IOException("Master data " + masterDataFile + " has no array \"" + name + "\"");
            }
        }
        for (JsonElement e : master.getAsJsonArray("product")) {
            products.put(str(e.getAsJsonObject(), "c"), e.getAsJsonObject());
        }
        for (JsonElement e : master.getAsJsonArray("printer")) {
            printerNames.put(str(e.getAsJsonObject(), "c"), str(e.getAsJsonObject(), "n"));
        }
        JsonArray setting = master.getAsJsonArray("setting");
        companyName = setting.size() > 0 ? str(setting.get(0).getAsJsonObject(), "name") : "";
        masterLine = gson.toJson(master);
    }

    public synchronized void start() throws IOException {
        querySocket = open(QUERY_PORT);
        try {
            postingSocket = open(POSTING_PORT);
        } catch (IOException e) {
            querySocket.close();
            throw e;
        }
        listen(querySocket, true);
        listen(postingSocket, false);
    }

    public synchronized void stop() {
        for (ServerSocket s : new ServerSocket[] {querySocket, postingSocket}) {
            try {
                if (s != null) s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        // a port is only free once its accept loop has ended
        for (Thread t : listeners) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        listeners.clear();
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "stubs/master_data.json");
        PosServer server = new PosServer(data);
        server.start();
        System.out.println("POS stand-in listening on 127.0.0.1:" + QUERY_PORT + " (queries) and 127.0.0.1:"
                + POSTING_PORT + " (postings), master data " + data);
        Thread.currentThread().join();
    }

    // ---- transport: one request line per connection, one reply line ----

    private static ServerSocket open(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        return s;
    }

    private void listen(final ServerSocket server, final boolean query) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket client = server.accept();
                    Thread h = new Thread(() -> serve(client, query));
                    h.setDaemon(true);
                    h.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "pos-standin-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
        listeners.add(t);
    }

    private void serve(Socket client, boolean query) {
        try (Socket s = client) {
            s.setSoTimeout(30000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String request = in.readLine();
            if (request == null) return;   // the app's reachability probe: connect, then close
            String reply = query ? answerQuery(request.trim()) : answerPosting(request.trim());
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            out.write(reply.replace('\r', ' ').replace('\n', ' ') + "\n");
            out.flush();
        } catch (IOException e) {
            // the client went away or sent nothing in time
        }
    }

    // ---- port 8866: <query><device_id/><action/><value/></query> ----

    private String answerQuery(String request) {
        String action = find(ACTION, request);
        String value = find(VALUE, request);
        try {
            if ("DOWNLOAD_SETTING".equals(action)) {
                return value == null ? "" : masterLine;   // no <value>: the dead XML download, not served
            } else if ("DOWNLOAD_TABLE_STATUS".equals(action)) {
                return tableStatus();
            } else if ("GET_TABLE_ORDER_INFO".equals(action)) {
                return tableOrderInfo(value == null ? "" : value);
            } else if ("GET_PRODUCT_BALANCE".equals(action)) {
                return productBalance(value == null ? "" : value.trim());
            }
        } catch (RuntimeException e) {
            System.out.println("Query " + action + " failed: " + e);
        }
        return "";
    }

    private synchronized String tableStatus() {
        Map<String, Integer> open = new LinkedHashMap<>();
        for (Order o : orders) open.merge(o.table, 1, Integer::sum);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : open.entrySet()) {
            JsonObject t = new JsonObject();
            t.addProperty("nm", e.getKey());
            t.addProperty("to", e.getValue());
            list.add(t);
        }
        JsonObject reply = new JsonObject();
        reply.add("tbl_sts", list);
        return gson.toJson(reply);
    }

    private synchronized String tableOrderInfo(String tableList) {
        Set<String> tables = splitTables(tableList);
        JsonArray items = new JsonArray();
        BigDecimal grandTotal = BigDecimal.ZERO;
        for (Order o : orders) {
            if (!tables.contains(o.table)) continue;
            grandTotal = grandTotal.add(o.total);
            int lineNo = 0;
            for (Line l : o.lines) {
                JsonObject i = new JsonObject();
                i.addProperty("oid", String.valueOf(o.no));
                i.addProperty("otb", o.table);
                i.addProperty("oam", money(o.total));
                i.addProperty("iid", String.valueOf(++lineNo));
                i.addProperty("nam", l.name);
                i.addProperty("cod", l.code);
                i.addProperty("bcd", str(products.get(l.code), "b"));
                i.addProperty("qty", quantity(l.qty));
                i.addProperty("uom", l.uom);
                i.addProperty("amt", money(l.amount));
                i.addProperty("dat", o.time);
                i.addProperty("pri", money(l.price));
                i.addProperty("ser", money(l.serviceCharge));
                i.addProperty("add", addonText(l));
                i.addProperty("int", instructionText(l));
                i.addProperty("prn", printerText(l.code));
                items.add(i);
            }
        }
        JsonObject header = new JsonObject();
        header.addProperty("total", money(grandTotal));
        JsonArray headers = new JsonArray();
        headers.add(header);
        JsonObject reply = new JsonObject();
        reply.add("order_header", headers);
        reply.add("order_item", items);
        return gson.toJson(reply);
    }

    private synchronized String productBalance(String code) {
        JsonArray list = new JsonArray();
        for (String c : products.keySet()) {
            if (!"ALL".equals(code) && !c.equals(code)) continue;
            JsonObject b = new JsonObject();
            b.addProperty("c", c);
            b.addProperty("b", quantity(balance(c)));
            list.add(b);
        }
        JsonObject reply = new JsonObject();
        reply.add("pdt_bal", list);
        return gson.toJson(reply);
    }

    private BigDecimal balance(String code) {
        return num(str(products.get(code), "l")).add(adjustments.getOrDefault(code, BigDecimal.ZERO));
    }

    // ---- port 6688: JSON with data_info[0].action; the reply is a <sent_info> line ----

    private String answerPosting(String request) {
        if (request.startsWith("<")) {
            return sentInfo("FAIL", "", "This server only takes the JSON form of the order");
        }
        String action = "";
        try {
            JsonObject json = JsonParser.parseString(request).getAsJsonObject();
            action = str(first(json, "data_info"), "action");
            if ("SEND_ORDER".equals(action)) return sendOrder(json);
            if ("CHANGE_TABLE".equals(action)) return changeTable(first(json, "change_table_info"));
            if ("PRINT_PRO_FORMA".equals(action)) return printProForma(str(first(json, "print_info"), "table_list"));
            if ("SEND_BALANCE".equals(action)) return sendBalance(first(json, "balance_info"));
        } catch (RuntimeException e) {
            System.out.println("Posting " + action + " could not be read: " + e);
            if ("SEND_ORDER".equals(action)) return sentInfo("FAIL", "", "The order could not be read");
        }
        return "";   // the app takes an empty line as a failure
    }

    private synchronized String sendOrder(JsonObject json) {
        JsonObject head = first(json, "order_info");
        JsonArray items = json.getAsJsonArray("order_item");
        if (items == null || items.size() == 0) return sentInfo("FAIL", "", "The order has no items");
        Order o = new Order();
        o.table = str(head, "table_no");
        o.pax = str(head, "pax");
        o.user = str(head, "user_name");
        o.priority = str(head, "priority");
        o.time = LocalDateTime.now().format(TIME);
        o.beforeGst = num(str(head, "before_gst_amount"));
        o.gst = num(str(head, "gst_amount"));
        o.rounding = num(str(head, "total_rounding"));
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            Line l = new Line();
            l.code = unescape(str(it, "i_pdt_code"));
            if (!products.containsKey(l.code)) {
                return sentInfo("FAIL", "", "Unknown product code " + l.code + ": the order was not taken");
            }
            l.name = unescape(str(it, "i_pdt_name"));
            l.remark = unescape(str(it, "i_order_remark"));
            l.uom = str(it, "i_uom");
            l.qty = num(str(it, "i_qty"));
            l.price = num(str(it, "i_price"));
            l.serviceCharge = num(str(it, "i_sc_amt"));
            l.amount = num(str(it, "i_total_amt"));
            sum = sum.add(l.amount);
            for (JsonElement a : array(it, "item_addon")) {
                JsonObject ad = a.getAsJsonObject();
                l.addons.add(new String[] {unescape(str(ad, "d_add_name")), quantity(num(str(ad, "d_qty")))});
            }
            for (JsonElement t : array(it, "item_instruction")) {
                l.instructions.add(unescape(str(t.getAsJsonObject(), "t_ins_name")));
            }
            o.lines.add(l);
        }
        o.total = head.has("total_amount_rounded") ? num(str(head, "total_amount_rounded")) : sum;
        o.no = ++lastOrderNo;
        orders.add(o);
        System.out.println("Order " + o.no + " taken: table " + o.table + ", " + o.lines.size() + " line(s), "
                + money(o.total) + ", user " + o.user + ", " + o.priority);
        return sentInfo("SUCCESS", String.valueOf(o.no), "Order " + o.no + " received for table " + o.table);
    }

    private synchronized String changeTable(JsonObject change) {
        String orderNo = str(change, "order_no").trim();
        String newTable = str(change, "new_table");
        for (Order o : orders) {
            if (String.valueOf(o.no).equals(orderNo) && !newTable.isEmpty()) {
                String oldTable = o.table;
                o.table = newTable;
                System.out.println("Order " + o.no + " moved from table " + oldTable + " to " + newTable);
                return sentInfo("SUCCESS", orderNo, "Order " + orderNo + " moved to table " + newTable);
            }
        }
        return "";
    }

    private synchronized String printProForma(String tableList) {
        StringBuilder bill = new StringBuilder();
        bill.append(RULE).append('\n').append(companyName).append('\n').append("PRO-FORMA BILL\n");
        bill.append("Tables: ").append(tableList).append('\n');
        bill.append("Printed: ").append(LocalDateTime.now().format(TIME)).append('\n').append(RULE).append('\n');
        BigDecimal beforeGst = BigDecimal.ZERO, gst = BigDecimal.ZERO, rounding = BigDecimal.ZERO, total = BigDecimal.ZERO;
        int count = 0;
        Set<String> tables = splitTables(tableList);
        for (Order o : orders) {
            if (!tables.contains(o.table)) continue;
            count++;
            bill.append("Order ").append(o.no).append("  Table ").append(o.table);
            if (!o.pax.isEmpty()) bill.append("  Pax ").append(o.pax);
            bill.append('\n').append(o.time).append("  ").append(o.user).append('\n');
            for (Line l : o.lines) {
                bill.append(row(quantity(l.qty) + " x " + l.name, money(l.amount)));
                bill.append("    @ ").append(money(l.price)).append(' ').append(l.uom).append('\n');
                bill.append(addonText(l)).append(instructionText(l));
            }
            bill.append(row("Order total", money(o.total))).append('\n');
            beforeGst = beforeGst.add(o.beforeGst);
            gst = gst.add(o.gst);
            rounding = rounding.add(o.rounding);
            total = total.add(o.total);
        }
        if (count == 0) bill.append("(no open orders)\n");
        bill.append(RULE).append('\n');
        bill.append(row("Before GST", money(beforeGst))).append(row("GST", money(gst)));
        bill.append(row("Rounding", money(rounding))).append(row("TOTAL", money(total))).append(RULE);
        System.out.println(bill);
        return sentInfo("SUCCESS", "", "Pro-forma bill printed for " + tableList + " (" + count + " order(s))");
    }

    private synchronized String sendBalance(JsonObject posting) {
        String code = str(posting, "code");
        if (!products.containsKey(code)) return "";
        BigDecimal delta = num(str(posting, "plus")).subtract(num(str(posting, "minus")));
        adjustments.merge(code, delta, BigDecimal::add);
        System.out.println("Stock adjustment " + code + " " + quantity(delta) + " by " + str(posting, "user")
                + " (" + unescape(str(posting, "desc")) + "), balance now " + quantity(balance(code)));
        return sentInfo("SUCCESS", "", "Balance of " + code + " is now " + quantity(balance(code)));
    }

    // ---- text of add-ons, instructions and printers, as the app shows them ----

    private static String addonText(Line l) {
        StringBuilder s = new StringBuilder();
        for (String[] a : l.addons) s.append(" + ").append(a[0]).append(" x").append(a[1]).append('\n');
        return s.toString();
    }

    private static String instructionText(Line l) {
        StringBuilder s = new StringBuilder();
        for (String i : l.instructions) s.append(" * ").append(i).append('\n');
        if (!l.remark.isEmpty()) s.append(" Remark: ").append(l.remark).append('\n');
        return s.toString();
    }

    private String printerText(String code) {
        StringBuilder s = new StringBuilder();
        JsonObject p = products.get(code);
        for (String key : new String[] {"p1", "p2", "p3", "p4", "p5"}) {
            String printer = str(p, key);
            if (printer.isEmpty()) continue;
            String name = printerNames.get(printer);
            s.append(" > ").append(name == null ? printer : name).append('\n');
        }
        return s.toString();
    }

    // ---- small helpers ----

    private static String row(String left, String right) {
        return String.format("%-30s%10s\n", left, right);
    }

    private static Set<String> splitTables(String list) {
        Set<String> tables = new HashSet<>();
        for (String t : list.split(",")) {
            if (!t.trim().isEmpty()) tables.add(t.trim());
        }
        return tables;
    }

    private static String find(Pattern p, String text) {
        Matcher m = p.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static JsonObject first(JsonObject json, String name) {
        return json.getAsJsonArray(name).get(0).getAsJsonObject();
    }

    private static JsonArray array(JsonObject json, String name) {
        JsonElement e = json.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** A missing or null field reads as "" (the app leaves out fields that are NULL on the device). */
    private static String str(JsonObject json, String key) {
        if (json == null) return "";
        JsonElement e = json.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The app sends numbers as Java Double text ("6.0", "12.300000190734863", sometimes "null"). */
    private static BigDecimal num(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String money(BigDecimal n) {
        return n.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String quantity(BigDecimal n) {
        return n.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** The app escapes '&' as "&amp;" inside some JSON string values. */
    private static String unescape(String s) {
        return s.replace("&amp;", "&");
    }

    private static String sentInfo(String status, String orderId, String message) {
        return "<sent_info><status>" + xml(status) + "</status><order_id>" + xml(orderId) + "</order_id><message>"
                + xml(message) + "</message></sent_info>";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\r", "&#13;").replace("\n", "&#10;");
    }
}
