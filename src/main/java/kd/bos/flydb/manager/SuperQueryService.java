/*
 * Looks up a user's details by user name with an ORM query over bos_user and returns them as a map
 * of strings.
 */
package kd.bos.flydb.manager;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class SuperQueryService {

    public static SuperQueryService create() {
        return new SuperQueryService();
    }

    /**
     * The user's row of bos_user as fid, forgid, ftruename and fuid; empty when there is none.
     */
    public Map<String, String> userInfoMap(Account account, String username, String lang) {
        Map<String, String> userInfo = new HashMap<>();
        // try-with-resources closes the DataSet once the row has been read or none was found.
        try (DataSet dataSet = ORM.create().queryDataSet(SuperQueryService.class.getSimpleName(), "bos_user",
                "id,orgid,truename,uid", new QFilter[]{QFilter.of("name=?", username)})) {
            // Only the first matching row is read; when nothing matches, the caller gets an empty
            // map, not null.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                userInfo.put("fid", row.getString("id"));
                userInfo.put("forgid", row.getString("orgid"));
                userInfo.put("ftruename", row.getString("truename"));
                userInfo.put("fuid", row.getString("uid"));
            }
        }
        return userInfo;
    }
}
