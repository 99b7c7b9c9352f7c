package com.galvedex.printer.imin_printer;

public final class R {
    private R() {
    }

}
