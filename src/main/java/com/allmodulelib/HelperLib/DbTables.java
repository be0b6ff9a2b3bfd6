package com.allmodulelib.HelperLib;

/** The tables of the library's database. */
public interface DbTables {
    String STATE_TABLE = "StateList";
    String OPERATOR_TABLE = "OperatorList";
}
