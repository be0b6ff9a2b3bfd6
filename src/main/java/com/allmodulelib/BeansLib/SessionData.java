package com.allmodulelib.BeansLib;

/** UserDetails under the name the NTD and fancy-number screens use. */
public class SessionData extends UserDetails {
}
