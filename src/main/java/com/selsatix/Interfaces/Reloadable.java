package com.selsatix.Interfaces;

/** A screen that can send its request again with its current input. */
public interface Reloadable {
    void reload();
}
