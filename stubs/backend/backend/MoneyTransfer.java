// Stand-in for the money-transfer part of the program's server (DMRService.asmx), which is no part of
// this program: senders (registered, unverified, verified), the OTPs it "sends" them by SMS, their
// recipients, transfer charges and transfers. Both screens' operation names (NPP_ and NTD_) reach the
// same handlers and stores.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all of its state in memory: the public senders, sms, transfers, balance, discount,
 * outstanding and enrolOtp fields and the addSender and addRecipient methods let the caller seed
 * and inspect it. One counter, next, numbers senders, recipients and delete references alike, so
 * within one instance no number is given twice. Deleting a recipient takes two calls:
 * DeleteRecipient answers with an OTPREF and puts an OTP in sms; SubmitDBOTP with that reference,
 * the same CNO and that OTP then removes it. A transfer is priced as GetTransactionCharge prices
 * it, then lowers the sender's limit by the amount and the balance by the amount plus the charge.
 */
public class MoneyTransfer {
    public static class Sender {
        public final int no;
        public final String mobile, name;
        public boolean verified;
        public double limit = 25000;
        public int imps = 1, neft = 1, location = 0;
        public final List<Recipient> recipients = new ArrayList<>();

        Sender(int no, String mobile, String name) {
            this.no = no;
            this.mobile = mobile;
            this.name = name;
        }
    }

    public static class Recipient {
        public final String no, name, mobile, bank, ifsc, accountNo;

        Recipient(String no, String name, String mobile, String bank, String ifsc, String accountNo) {
            this.no = no;
            this.name = name;
            this.mobile = mobile;
            this.bank = bank;
            this.ifsc = ifsc;
            this.accountNo = accountNo;
        }
    }

    /** A transfer done: its request's fields as the server read them, and the charge taken. */
    public static class Transfer {
        public final Backend.Request request;
        public final double charge;

        Transfer(Backend.Request request, double charge) {
            this.request = request;
            this.charge = charge;
        }
    }

    /** Senders by mobile number. */
    public final Map<String, Sender> senders = new LinkedHashMap<>();
    /** The last OTP sent to each mobile number, as the phone receives it. */
    public final Map<String, String> sms = new HashMap<>();
    public final List<Transfer> transfers = new ArrayList<>();
    /** The agent's balance, lowered by each transfer and its charge. */
    public double balance = 10000;
    /** The agent's discount earned and amount outstanding, as the agent's account holds them. */
    public double discount = 0, outstanding = 0;
    /** Whether a new sender must confirm the OTP sent at enrolment. */
    public boolean enrolOtp = true;

    /** Recipient deletes awaiting their OTP, by reference: {customer no, recipient no}. */
    private final Map<String, String[]> pendingDeletes = new HashMap<>();
    private final Random random = new Random();
    private int next = 1001;

    public MoneyTransfer(Backend backend) {
        for (String p : new String[] {"NPP_", "NTD_"}) {
            backend.on(p + "CustomerLogin", this::login);
            backend.on(p + "ResendCOTP", this::resendCustomerOtp);
            backend.on(p + "VerifyCustomer", this::verify);
            backend.on(p + "CustomerEnroll", this::enrol);
            backend.on(p + "GetTransactionCharge", this::charge);
            backend.on(p + "TransactionRequest", this::transfer);
            backend.on(p + "AddRecipient", this::addRecipient);
            backend.on(p + "DeleteRecipient", this::deleteRecipient);
            backend.on(p + "ResendDBOTP", this::resendDeleteOtp);
            backend.on(p + "SubmitDBOTP", this::submitDeleteOtp);
        }
    }

    /** Registers a sender, verified or not, as enrolment does. */
    public Sender addSender(String mobile, String name, boolean verified) {
        Sender sender = new Sender(next++, mobile, name);
        sender.verified = verified;
        senders.put(mobile, sender);
        return sender;
    }

    public Recipient addRecipient(Sender sender, String name, String mobile, String bank, String ifsc, String accountNo) {
        Recipient recipient = new Recipient(String.valueOf(next++), name, mobile, bank, ifsc, accountNo);
        sender.recipients.add(recipient);
        return recipient;
    }

    private void sendOtp(String mobile) {
        // The OTP only lands in sms under the mobile number, zero-padded to six digits, and no
        // message leaves the program; verify and submitDeleteOtp compare against this entry, and a
        // newer OTP overwrites it, so only the latest one passes.
        sms.put(mobile, String.format("%06d", random.nextInt(1000000)));
    }

    private Sender byNumber(String customerNo) {
        for (Sender sender : senders.values()) {
            if (String.valueOf(sender.no).equals(customerNo)) {
                return sender;
            }
        }
        return null;
    }

    /** {"MRRESP":{"STCODE":stcode,"STMSG":stmsg, and the extra names and values}}. */
    private static JSONObject mr(int stcode, Object stmsg, Object... extra) throws Exception {
        JSONObject reply = Backend.reply("MRRESP", stcode, stmsg);
        for (int i = 0; i < extra.length; i += 2) {
            reply.getJSONObject("MRRESP").put((String) extra[i], extra[i + 1]);
        }
        return reply;
    }

    /** The recipients as the server lists them: "" for none, one object for one, else an array. */
    private static Object list(Sender sender) throws Exception {
        JSONArray array = new JSONArray();
        for (Recipient r : sender.recipients) {
            array.put(new JSONObject().put("RNO", r.no).put("RID", r.no).put("RNM", r.name).put("RMNO", r.mobile)
                    .put("RBNM", r.bank).put("RIFSC", r.ifsc).put("RACNO", r.accountNo).put("ASTATUS", 1));
        }
        return array.length() == 0 ? "" : array.length() == 1 ? array.get(0) : array;
    }

    private JSONObject login(Backend.Request r) throws Exception {
        Sender s = senders.get(r.get("MOBILENO"));
        if (s == null) {
            return mr(2, "Sender not registered, kindly register the sender");
        }
        if (!s.verified) {
            return mr(3, "Sender not verified, kindly verify with the OTP sent to " + s.mobile);
        }
        return mr(0, new JSONObject().put("CNO", s.no).put("CMNO", s.mobile).put("CNM", s.name)
                .put("LIMIT", String.format("%.2f", s.limit)).put("RVC", s.recipients.size()).put("IMPS", s.imps)
                .put("NEFT", s.neft).put("LOCATION", s.location).put("RECP", list(s)));
    }

    private JSONObject resendCustomerOtp(Backend.Request r) throws Exception {
        Sender s = senders.get(r.get("MOBILENO"));
        if (s == null) {
            return mr(1, "Sender not registered");
        }
        sendOtp(s.mobile);
        return mr(0, "OTP sent to " + s.mobile);
    }

    private JSONObject verify(Backend.Request r) throws Exception {
        Sender s = senders.get(r.get("MOBILENO"));
        if (s == null || !r.get("OTP").equals(sms.get(s.mobile))) {
            return mr(1, "Invalid OTP");
        }
        s.verified = true;
        sms.remove(s.mobile);
        return mr(0, "Sender verified successfully");
    }

    private JSONObject enrol(Backend.Request r) throws Exception {
        String mobile = r.get("MOBILENO");
        if (senders.containsKey(mobile)) {
            return mr(1, "Sender already registered");
        }
        addSender(mobile, r.get("FNAME") + " " + r.get("LNAME"), !enrolOtp);
        if (enrolOtp) {
            sendOtp(mobile);
            return mr(0, "OTP sent to " + mobile, "OTPREQ", 1);
        }
        return mr(0, "Sender registered successfully", "OTPREQ", 0);
    }

    /** The charge of a transfer, or the reason the server refuses it. */
    private Object priced(Backend.Request r) throws Exception {
        Sender s = byNumber(r.get("CNO"));
        Recipient recipient = null;
        for (Recipient each : s == null ? new ArrayList<Recipient>() : s.recipients) {
            if (each.no.equals(r.get("RNO"))) {
                recipient = each;
            }
        }
        double amount;
        try {
            amount = Double.parseDouble(r.get("AMT"));
        } catch (NumberFormatException e) {
            return "Invalid amount";
        }
        if (recipient == null) {
            return "Beneficiary not found";
        }
        if (amount <= 0 || amount > s.limit) {
            return String.format("Amount must be between 1 and the sender's limit of %.2f", s.limit);
        }
        // IMPS (mode 1): 1%, at least 10; NEFT (mode 2): 0.5%, at least 5
        return "1".equals(r.get("TRNMODE")) ? Math.max(10, amount / 100) : Math.max(5, amount / 200);
    }

    private JSONObject charge(Backend.Request r) throws Exception {
        Object charge = priced(r);
        return charge instanceof String ? mr(1, charge) : mr(0, String.format("%.2f", (Double) charge));
    }

    private JSONObject transfer(Backend.Request r) throws Exception {
        Object charge = priced(r);
        if (charge instanceof String) {
            return mr(1, charge);
        }
        double amount = Double.parseDouble(r.get("AMT"));
        if (amount + (Double) charge > balance) {
            return mr(1, "Insufficient balance");
        }
        Sender s = byNumber(r.get("CNO"));
        s.limit -= amount;
        balance -= amount + (Double) charge;
        transfers.add(new Transfer(r, (Double) charge));
        return mr(0, "Transaction successful, Ref No. TR" + transfers.size(), "BALANCE", String.format("%.2f", balance),
                "DISCOUNT", String.format("%.2f", discount), "OS", String.format("%.2f", outstanding), "LIMIT", String.format("%.2f", s.limit));
    }

    private JSONObject addRecipient(Backend.Request r) throws Exception {
        Sender s = byNumber(r.get("CNO"));
        if (s == null) {
            return mr(1, "Sender not found");
        }
        addRecipient(s, r.get("RNM"), r.get("RMNO"), r.get("RBNM"), r.get("RIFSC"), r.get("RACNO"));
        return mr(0, "Beneficiary added successfully");
    }

    private JSONObject deleteRecipient(Backend.Request r) throws Exception {
        Sender s = byNumber(r.get("CNO"));
        if (s == null || s.recipients.stream().noneMatch(each -> each.no.equals(r.get("RNO")))) {
            return mr(1, "Beneficiary not found");
        }
        String reference = "DB" + next++;
        pendingDeletes.put(reference, new String[] {r.get("CNO"), r.get("RNO")});
        sendOtp(s.mobile);
        return mr(0, "OTP sent to " + s.mobile, "OTPREF", reference);
    }

    private JSONObject resendDeleteOtp(Backend.Request r) throws Exception {
        String[] pending = pendingDeletes.get(r.get("REFNO"));
        if (pending == null || !pending[0].equals(r.get("CNO"))) {
            return mr(1, "Invalid reference");
        }
        Sender s = byNumber(pending[0]);
        sendOtp(s.mobile);
        return mr(0, "OTP sent to " + s.mobile);
    }

    private JSONObject submitDeleteOtp(Backend.Request r) throws Exception {
        String[] pending = pendingDeletes.get(r.get("REFNO"));
        Sender s = pending == null || !pending[0].equals(r.get("CNO")) ? null : byNumber(pending[0]);
        if (s == null || !r.get("OTP").equals(sms.get(s.mobile))) {
            return mr(1, "Invalid OTP");
        }
        pendingDeletes.remove(r.get("REFNO"));
        sms.remove(s.mobile);
        s.recipients.removeIf(each -> each.no.equals(pending[1]));
        return mr(0, list(s));
    }
}
