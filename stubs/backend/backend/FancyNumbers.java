// Stand-in for the server's fancy-number service, which is no part of this program: the store of
// fancy numbers on sale per operator (FancyNumberList) and the recharges it holds (GetRechargeStatus).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class FancyNumbers {
    /** One number of the store: row ANO, the number, its price, MNP flag and operator. */
    public static class Number {
        public final String ano, mobile, amount, mnp, operatorCode, operatorName;

        public Number(String ano, String mobile, String amount, String mnp, String operatorCode, String operatorName) {
            this.ano = ano;
            this.mobile = mobile;
            this.amount = amount;
            this.mnp = mnp;
            this.operatorCode = operatorCode;
            this.operatorName = operatorName;
        }
    }

    /** The numbers on sale. */
    public final List<Number> store = new ArrayList<>();
    /** The status of the last recharge of each mobile number. */
    public final Map<String, String> recharges = new LinkedHashMap<>();

    public FancyNumbers(Backend backend) {
        store.add(new Number("1", "9999900001", "5000", "N", "AT", "Airtel"));
        store.add(new Number("2", "9876543210", "2500", "N", "AT", "Airtel"));
        store.add(new Number("3", "9898989898", "4000", "Y", "AT", "Airtel"));
        store.add(new Number("4", "7777777000", "3000", "N", "JO", "Jio"));
        recharges.put("9812345678", "SUCCESS, Rs 199 on Airtel");
        backend.on("FancyNumberList", this::list);
        backend.on("GetRechargeStatus", this::rechargeStatus);
    }

    /** The operator's numbers (any operator's, where none is given) that contain the typed digits: one row as an object, several as an array. */
    private JSONObject list(Backend.Request request) throws Exception {
        String digits = request.get("MOBILENO");
        JSONArray rows = new JSONArray();
        for (Number number : store) {
            if ((request.get("OPRCODE").isEmpty() || number.operatorCode.equals(request.get("OPRCODE"))) && number.mobile.contains(digits)) {
                rows.put(new JSONObject().put("ANO", number.ano).put("MOBILE", number.mobile).put("AMT", number.amount)
                        .put("MNP", number.mnp).put("OPRNAME", number.operatorName));
            }
        }
        if (rows.length() == 0) {
            return Backend.reply("MRRESP", 1, "No fancy number contains " + digits);
        }
        return Backend.reply("MRRESP", 0, rows.length() == 1 ? rows.get(0) : rows);
    }

    private JSONObject rechargeStatus(Backend.Request request) throws Exception {
        String mobile = request.get("MOBILENO");
        String status = recharges.get(mobile);
        if (status == null) {
            return Backend.reply("MRRESP", 1, "No recharge found for " + mobile);
        }
        return Backend.reply("MRRESP", 0, "Recharge of " + mobile + ": " + status);
    }
}
