package com.allmodulelib;

/** The agent's level and the level limit, which choose the screens' menus. */
public class GlobalVariables {
    public static int level;
    public static int levelLimit;
}
