package com.velbeno.kuaishou.addfp.android.identity;

final class ServiceHandle {
    private final IdentifierService owner;

    ServiceHandle(IdentifierService identifierService) {
        this.owner = identifierService;
    }
}
