/*
 * Holds one fancy number's fields as strings, each starting empty rather than null, and keeps one
 * list shared by the whole process for the report screen. getReportList returns that same list
 * object each time, so callers fill and clear it in place and every reader sees the change.
 */
package com.allmodulelib.BeansLib;

import java.util.ArrayList;

/** One fancy number offered by the server; the report list holds those the report screen shows. */
public class FancyNumberBean {
    /**
     * Final and static: the list is created once when the class loads and is never replaced, only
     * modified.
     */
    private static final ArrayList<FancyNumberBean> reportList = new ArrayList<>();

    private String ano = "";
    private String amount = "";
    private String mobile = "";
    private String mnp = "";
    private String operatorName = "";

    public static ArrayList<FancyNumberBean> getReportList() {
        return reportList;
    }

    public String getAno() {
        return ano;
    }

    public void setAno(String ano) {
        this.ano = ano;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMnp() {
        return mnp;
    }

    public void setMnp(String mnp) {
        this.mnp = mnp;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }
}
