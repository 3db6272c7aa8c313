package com.velbeno.kuaishou.addfp.android.identity;

final class InstanceHolder {
    static final IdentifierService instance = new IdentifierService((byte) 0);
}
