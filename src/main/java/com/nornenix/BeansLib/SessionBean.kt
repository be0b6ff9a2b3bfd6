package com.nornenix.BeansLib

/** The session a screen runs in; MainActivity only keeps a reference to it. */
class SessionBean
