package org.dorlaza.datasharing;

public final class R {
    private R() {}
}
