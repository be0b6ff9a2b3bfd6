package com.allmodulelib.BeansLib;

/** One operator of a service: its code (sent in requests) and its name (shown). */
public class OperatorBean {
    private String operatorCode = "";
    private String operatorName = "";

    public String getOperatorCode() {
        return operatorCode;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }
}
