// Stand-in for the bill-payment part of the program's server (AppService.asmx): billers with their
// field lists and master lists, bills looked up from the entered fields, option amounts saved against
// a bill's request id, and payments that mark a bill paid. Replies are WARESP objects (STCODE 0 = ok).
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class Bills {
    /** One field of a biller's form; ispf marks the fields that find the bill, isaf the amount field. */
    public static final class Field {
        final String id, name, type;
        final int maxLen, ispf, isaf, mandatory;

        public Field(String id, String name, String type, int maxLen, int ispf, int isaf, int mandatory) {
            this.id = id; this.name = name; this.type = type; this.maxLen = maxLen;
            this.ispf = ispf; this.isaf = isaf; this.mandatory = mandatory;
        }
    }

    public static final class Biller {
        final String name;
        final boolean verifyFirst;
        final List<Field> fields;

        public Biller(String name, boolean verifyFirst, Field... fields) {
            this.name = name; this.verifyFirst = verifyFirst; this.fields = Arrays.asList(fields);
        }
    }

    public static final class Bill {
        public final String customer, number, date, period, due, amount;
        /** Amount options offered with the bill, name to value, in order. */
        public final Map<String, String> options = new LinkedHashMap<>();
        public String requestId, savedOptions, paidRef, paidAmount;

        public Bill(String customer, String number, String date, String period, String due, String amount) {
            this.customer = customer; this.number = number; this.date = date; this.period = period;
            this.due = due; this.amount = amount;
        }
    }

    /** The billers by id, the ids that the app ships in res/values. */
    public final Map<String, Biller> billers = new LinkedHashMap<>();
    /** The master lists by field id: display text and value of each entry. */
    public final Map<String, List<String[]>> masters = new HashMap<>();
    /** The bills by biller id and the values of the fields that find them. */
    public final Map<String, Bill> bills = new HashMap<>();
    private final Map<String, Bill> byRequest = new HashMap<>();
    private int counter;

    public Bills(Backend backend) {
        billers.put("11", new Biller("Electricity", true,
                new Field("101", "Consumer Number", "Text", 12, 1, 0, 1),
                new Field("102", "Circle", "Choice", 0, 1, 0, 1),
                new Field("103", "Amount", "Numeric", 7, 0, 1, 1)));
        billers.put("12", new Biller("Water", true,
                new Field("201", "Connection Number", "Text", 10, 1, 0, 1),
                new Field("202", "Amount", "Numeric", 7, 0, 1, 1)));
        billers.put("13", new Biller("Broadband", false,
                new Field("301", "Account Number", "Text", 10, 1, 0, 1),
                new Field("302", "Amount", "Numeric", 7, 0, 1, 1)));
        masters.put("102", Arrays.asList(new String[] {"North", "N"}, new String[] {"South", "S"}));

        Bill bill = new Bill("Ravi Kumar", "EB-7781", "01-05-2024", "Apr 2024", "20-05-2024", "450");
        bill.options.put("Current bill", "450");
        bill.options.put("Arrears", "120");
        bills.put("11:1234567890|N", bill);
        bills.put("12:W1001", new Bill("Anil Rao", "WB-3310", "03-05-2024", "Apr 2024", "25-05-2024", "180"));
        bills.put("13:BB2001", new Bill("Sita Verma", "BB-0042", "02-05-2024", "May 2024", "15-05-2024", "999"));

        backend.on("NPWA_UBGetFieldList", this::fieldList);
        backend.on("NPWA_UBGetMasterList", this::masterList);
        backend.on("NPWA_UBBillVerify", this::verify);
        backend.on("NPWA_UBSaveOptionAmount", this::saveOptions);
        backend.on("NPWA_UBBillPayment", this::pay);
    }

    private JSONObject fieldList(Backend.Request req) throws Exception {
        Biller biller = billers.get(req.get("SID"));
        if (biller == null) return Backend.reply("WARESP", 1, "Unknown service");
        JSONArray fields = new JSONArray();
        for (Field f : biller.fields) {
            fields.put(new JSONObject().put("FLDID", f.id).put("FLDNAME", f.name).put("FLDTYPE", f.type)
                    .put("MAXLEN", f.maxLen).put("ISPF", f.ispf).put("ISAF", f.isaf).put("ISMND", f.mandatory));
        }
        JSONObject reply = Backend.reply("WARESP", 0, fields);
        reply.getJSONObject("WARESP").put("ISVBE", biller.verifyFirst ? 1 : 0);
        return reply;
    }

    private JSONObject masterList(Backend.Request req) throws Exception {
        List<String[]> list = masters.get(req.get("FID"));
        if (list == null) return Backend.reply("WARESP", 1, "No list for this field");
        JSONArray entries = new JSONArray();
        for (String[] e : list) entries.put(new JSONObject().put("DF", e[0]).put("VF", e[1]));
        return Backend.reply("WARESP", 0, entries);
    }

    /** The bill that the request's DATA ("id|value$id|value") names, or null. */
    private Bill find(Backend.Request req, Map<String, String> data) {
        Biller biller = billers.get(req.get("SID"));
        if (biller == null) return null;
        for (String pair : req.get("DATA").split("\\$")) {
            String[] kv = pair.split("\\|", 2);
            data.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        List<String> key = new ArrayList<>();
        for (Field f : biller.fields) {
            if (f.ispf == 1) key.add(data.getOrDefault(f.id, ""));
        }
        return bills.get(req.get("SID") + ":" + String.join("|", key));
    }

    private JSONObject verify(Backend.Request req) throws Exception {
        Bill bill = find(req, new HashMap<>());
        if (bill == null) return Backend.reply("WARESP", 1, "No bill found for the entered details");
        if (bill.paidRef != null) return Backend.reply("WARESP", 1, "Bill already paid, ref " + bill.paidRef);
        bill.requestId = "RQ" + (++counter);
        bill.savedOptions = null;
        byRequest.put(bill.requestId, bill);
        JSONObject msg = new JSONObject().put("REQID", bill.requestId).put("BILLRESP", new JSONObject()
                .put("Biller-Name", billers.get(req.get("SID")).name).put("Customer-Name", bill.customer)
                .put("Bill-Date", bill.date).put("Bill-Period", bill.period).put("Bill-Number", bill.number)
                .put("DueDate", bill.due).put("BAMT", bill.amount));
        if (!bill.options.isEmpty()) {
            JSONArray options = new JSONArray();
            for (Map.Entry<String, String> o : bill.options.entrySet()) {
                options.put(new JSONObject().put("AMTNM", o.getKey()).put("AMTVAL", o.getValue()));
            }
            msg.put("AMTOPT", options);
        }
        return Backend.reply("WARESP", 0, msg);
    }

    /** Saves the ticked option amounts (AMTLST "450,120") against the bill's request id. */
    private JSONObject saveOptions(Backend.Request req) throws Exception {
        Bill bill = byRequest.get(req.get("REQID"));
        if (bill == null) return Backend.reply("WARESP", 1, "Unknown request");
        for (String amount : req.get("AMTLST").split(",")) {
            if (!bill.options.containsValue(amount)) return Backend.reply("WARESP", 1, "Invalid amount " + amount);
        }
        bill.savedOptions = req.get("AMTLST");
        return Backend.reply("WARESP", 0, "Amounts saved");
    }

    /** Pays the bill: the saved option amounts when there are any, else the amount field's value. */
    private JSONObject pay(Backend.Request req) throws Exception {
        Map<String, String> data = new HashMap<>();
        Bill bill = find(req, data);
        if (bill == null) return Backend.reply("WARESP", 1, "No bill found for the entered details");
        if (bill.paidRef != null) return Backend.reply("WARESP", 1, "Bill already paid, ref " + bill.paidRef);
        double amount = 0;
        if (bill.savedOptions != null) {
            for (String a : bill.savedOptions.split(",")) amount += Double.parseDouble(a);
        } else {
            for (Field f : billers.get(req.get("SID")).fields) {
                if (f.isaf == 1) amount = Double.parseDouble(data.getOrDefault(f.id, "0"));
            }
        }
        bill.paidRef = "BP" + (++counter);
        bill.paidAmount = String.format("%.2f", amount);
        return Backend.reply("WARESP", 0, "Bill of Rs " + bill.paidAmount + " paid for " + bill.customer
                + ", ref " + bill.paidRef);
    }
}
