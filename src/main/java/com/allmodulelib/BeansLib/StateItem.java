package com.allmodulelib.BeansLib;

/** One state of the state table: its id and name. */
public class StateItem {
    private final int stateId;
    private final String stateName;

    public StateItem(int stateId, String stateName) {
        this.stateId = stateId;
        this.stateName = stateName;
    }

    public int getStateId() {
        return stateId;
    }

    public String getStateName() {
        return stateName;
    }
}
