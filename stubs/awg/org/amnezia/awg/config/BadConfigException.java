// Stand-in for the AmneziaWG library: the error Config.parse throws on a malformed config.
package org.amnezia.awg.config;

public final class BadConfigException extends Exception {
    public BadConfigException(String message) { super(message); }
}
