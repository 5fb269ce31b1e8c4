package org.amnezia.awg.config;

import java.io.InputStream;

public final class Config {
    public static Config parse(InputStream stream) throws Exception { return new Config(); }
    public String toAwgQuickString() { return ""; }
}
