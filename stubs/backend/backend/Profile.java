// Stand-in for the server's agent profile (NPWA_GetAgentInfo, NPWA_UpdateAgentInfo on AppService.asmx):
// the signed-in agent's details, the KYC documents sent with updates and the KYC status, in memory.
package backend;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class Profile {
    /** The fields an update must carry, with the message that refuses an update lacking one. */
    private static final String[][] REQUIRED = {
        {"AGTNM", "Agent name is required"}, {"ADD", "Address is required"},
        {"STTID", "State is required"}, {"PINCD", "Pincode is required"}};
    private static final String[] UPDATED = {"AGTNM", "ADD", "STTID", "CITY", "PINCD", "PANNO", "ADRNO"};
    private static final String[] DOCUMENTS = {"PANIF", "ADRFRTIF", "ADRBCKIF", "SHPIF"};

    /** The agent as NPWAGAI answers it; KYCST "1" means KYC approved. */
    public final Map<String, String> agent = new LinkedHashMap<>();
    /** The KYC documents received (Base64), by their request field. */
    public final Map<String, String> documents = new LinkedHashMap<>();

    public Profile(Backend backend) {
        String[] start = {"FRNM", "Ravi", "AGTCD", "AG1001", "AGTNM", "Ravi Stores", "MOBNO", "9876543210",
            "ADD", "12 Market Road", "STTID", "5", "CITY", "Pune", "PINCD", "411001", "PANNO", "ABCDE1234F",
            "ADRNO", "123412341234", "STATUS", "1", "KYCST", "0", "KYCSTMSG", "KYC pending: upload your documents"};
        for (int i = 0; i < start.length; i += 2) {
            agent.put(start[i], start[i + 1]);
        }
        backend.on("NPWA_GetAgentInfo", request -> Backend.reply("WARESP", 0, new JSONObject(agent)));
        backend.on("NPWA_UpdateAgentInfo", this::update);
    }

    private JSONObject update(Backend.Request request) throws Exception {
        for (String[] field : REQUIRED) {
            if (request.get(field[0]).trim().isEmpty()) {
                return Backend.reply("WARESP", 1, field[1]);
            }
        }
        for (String field : UPDATED) {
            agent.put(field, request.get(field));
        }
        for (String field : DOCUMENTS) {
            if (!request.get(field).isEmpty()) {
                documents.put(field, request.get(field));
            }
        }
        if (documents.size() == DOCUMENTS.length && !"1".equals(agent.get("KYCST"))) {
            agent.put("KYCST", "2");
            agent.put("KYCSTMSG", "KYC documents received: under review");
        }
        return Backend.reply("WARESP", 0, "Profile updated successfully");
    }
}
