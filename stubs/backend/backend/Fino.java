// Stand-in for the server's micro-ATM and AEPS report services, which are no part of this program:
// FNMATM_Transaction (FNMT) issues a transaction's keys and client reference, FNMATM_TransactionUpdate
// (FNMTU) records the card device's outcome against that reference, and NPWA_AEPSTransactionRep
// (NPWAAEPSTR) answers the AEPS transactions held in memory that match the report's filters.
package backend;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class Fino {
    /** A micro-ATM transaction: the FNMT request, its keys, and the FNMTU outcome once it comes. */
    public static class Transaction {
        public final String clientRefId;
        public final String amount;
        public final String type;
        public final String responseKey;
        public String outcome;

        Transaction(String clientRefId, String amount, String type, String responseKey) {
            this.clientRefId = clientRefId;
            this.amount = amount;
            this.type = type;
            this.responseKey = responseKey;
        }
    }

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d/M/yyyy");
    /** The report's status and type ids (res/values/arrays_aeps.xml); -1 and 0 mean all. */
    private static final Map<String, String> STATUSES = Map.of("1", "Success", "2", "Pending", "3", "Failed", "4", "Initiated");
    private static final Map<String, String> TYPES = Map.of("1", "Cash Withdrawal", "2", "Balance Enquiry", "3", "Mini Statement");

    /** Micro-ATM transactions by client reference. */
    public final Map<String, Transaction> transactions = new LinkedHashMap<>();
    /** The AEPS transactions the server holds, as report rows (TRNDATE "d/M/yyyy HH:mm:ss"). */
    public final List<JSONObject> aepsTransactions = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public Fino(Backend backend) {
        backend.on("FNMATM_Transaction", this::register);
        backend.on("FNMATM_TransactionUpdate", this::update);
        backend.on("NPWA_AEPSTransactionRep", this::report);
    }

    private String key() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    private synchronized JSONObject register(Backend.Request request) throws Exception {
        String ref = "CR" + (100001 + transactions.size());
        Transaction t = new Transaction(ref, request.get("AMT"), request.get("TRNTYPE"), key());
        transactions.put(ref, t);
        return Backend.reply("MRRESP", 0, new JSONObject().put("CLID", "CLIENT-1").put("AKEY", key())
                .put("MID", "MERCHANT-1").put("CRID", ref).put("HEKEY", key()).put("REKEY", t.responseKey)
                .put("CBURL", "http://127.0.0.1/fino/callback"));
    }

    private synchronized JSONObject update(Backend.Request request) throws Exception {
        Transaction t = transactions.get(request.get("REFNO"));
        if (t == null) {
            return Backend.reply("MRRESP", 1, "Unknown transaction reference");
        }
        JSONObject result = new JSONObject(request.get("RESPARA"));
        t.outcome = result.toString();
        if (result.has("ErrorDtls")) {
            return Backend.reply("MRRESP", 1, t.type + " failed: device error " + result.getString("ErrorDtls"));
        }
        // RESPARA holds the card device's response fields as the app decrypted them.
        return Backend.reply("MRRESP", 0, new JSONObject().put("TRID", "MT" + t.clientRefId.substring(2))
                .put("TRDATE", LocalDateTime.now().format(DateTimeFormatter.ofPattern("d/M/yyyy HH:mm:ss")))
                .put("RAB", result.getString("AvailableBalance")).put("RRN", result.getString("RRN"))
                .put("RCN", result.getString("CardNo")).put("MSG", result.getString("Message")));
    }

    private synchronized JSONObject report(Backend.Request request) throws Exception {
        LocalDate from = LocalDate.parse(request.get("FDT"), DAY);
        LocalDate to = LocalDate.parse(request.get("TDT"), DAY);
        String status = STATUSES.get(request.get("ST"));
        String type = TYPES.get(request.get("TT"));
        String uid = request.get("UIDVID");
        JSONArray rows = new JSONArray();
        for (JSONObject row : aepsTransactions) {
            LocalDate day = LocalDate.parse(row.getString("TRNDATE").split(" ")[0], DAY);
            if (!day.isBefore(from) && !day.isAfter(to)
                    && (status == null || status.equals(row.getString("STATUS")))
                    && (type == null || type.equals(row.getString("TRNTYP")))
                    && (uid.isEmpty() || uid.equals(row.getString("UIDVID")))) {
                rows.put(row);
            }
        }
        if (rows.length() == 0) {
            return Backend.reply("WARESP", 1, "No transactions found");
        }
        return Backend.reply("WARESP", 0, rows.length() == 1 ? rows.get(0) : rows);
    }
}
