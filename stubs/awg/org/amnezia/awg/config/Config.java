// Stand-in for the AmneziaWG library: a working replacement for the awg-quick config parser the app calls.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.amnezia.awg.crypto.Key;

/** An awg-quick config: one [Interface] and its [Peer] sections. */
public final class Config {
    private static final String[] OBFUSCATION = {"Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4"};

    private final Interface iface;
    private final List<Peer> peers;

    private Config(Interface iface, List<Peer> peers) {
        this.iface = iface;
        this.peers = Collections.unmodifiableList(peers);
    }

    public Interface getInterface() { return iface; }

    public List<Peer> getPeers() { return peers; }

    /** Parses awg-quick text; throws BadConfigException when it is malformed. */
    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        Interface iface = null;
        List<Peer> peers = new ArrayList<>();
        Object section = null;
        for (String line; (line = reader.readLine()) != null; ) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                if (line.equalsIgnoreCase("[Interface]")) {
                    if (iface != null) throw new BadConfigException("More than one [Interface]");
                    section = iface = new Interface();
                } else if (line.equalsIgnoreCase("[Peer]")) {
                    Peer peer = new Peer();
                    peers.add(peer);
                    section = peer;
                } else {
                    throw new BadConfigException("Unknown section " + line);
                }
                continue;
            }
            if (section == null) throw new BadConfigException("Line outside a section: " + line);
            int equals = line.indexOf('=');
            if (equals < 0) throw new BadConfigException("Not a key = value line: " + line);
            String key = line.substring(0, equals).trim();
            String value = line.substring(equals + 1).trim();
            if (value.isEmpty()) throw new BadConfigException("Empty value for " + key);
            if (section == iface) iface.set(key, value); else ((Peer) section).set(key, value);
        }
        // Unlike the library, which rejects an [Interface] without a PrivateKey with
        // BadConfigException, this stub accepts it and leaves the key null. The stub
        // GoBackend.start rejects it only when the tunnel is brought up.
        if (iface == null) throw new BadConfigException("Missing [Interface]");
        for (Peer peer : peers) {
            if (peer.publicKey == null) throw new BadConfigException("A [Peer] has no PublicKey");
        }
        return new Config(iface, peers);
    }

    /** awg-quick text that parse reads back into an equal config. */
    public String toAwgQuickString() {
        StringBuilder out = new StringBuilder("[Interface]\n");
        line(out, "PrivateKey", iface.privateKey == null ? null : iface.privateKey.toBase64());
        line(out, "Address", join(iface.addresses));
        line(out, "DNS", join(iface.dnsServers));
        line(out, "MTU", iface.mtu);
        line(out, "ListenPort", iface.listenPort);
        for (Map.Entry<String, Long> entry : iface.obfuscation.entrySet()) line(out, entry.getKey(), entry.getValue());
        for (Peer peer : peers) {
            out.append("\n[Peer]\n");
            line(out, "PublicKey", peer.publicKey.toBase64());
            line(out, "PresharedKey", peer.presharedKey == null ? null : peer.presharedKey.toBase64());
            if (peer.endpoint != null) {
                String host = peer.endpoint.getHostString();
                line(out, "Endpoint", (host.contains(":") ? "[" + host + "]" : host) + ":" + peer.endpoint.getPort());
            }
            line(out, "AllowedIPs", join(peer.allowedIps));
            line(out, "PersistentKeepalive", peer.persistentKeepalive);
        }
        return out.toString();
    }

    private static void line(StringBuilder out, String key, Object value) {
        if (value != null && !value.toString().isEmpty()) out.append(key).append(" = ").append(value).append('\n');
    }

    private static String join(List<?> values) {
        StringBuilder out = new StringBuilder();
        for (Object value : values) {
            if (out.length() > 0) out.append(", ");
            out.append(value instanceof InetAddress ? ((InetAddress) value).getHostAddress() : value);
        }
        return out.toString();
    }

    /** The [Interface] section. */
    public static final class Interface {
        private Key privateKey;
        private final List<Cidr> addresses = new ArrayList<>();
        private final List<InetAddress> dnsServers = new ArrayList<>();
        private Integer mtu;
        private Integer listenPort;
        private final Map<String, Long> obfuscation = new LinkedHashMap<>();

        /** Null when the config has no PrivateKey. */
        public Key getPrivateKey() { return privateKey; }

        public List<Cidr> getAddresses() { return Collections.unmodifiableList(addresses); }

        public List<InetAddress> getDnsServers() { return Collections.unmodifiableList(dnsServers); }

        /** Null when absent. */
        public Integer getMtu() { return mtu; }

        private void set(String key, String value) throws BadConfigException {
            switch (key.toLowerCase()) {
                case "privatekey": privateKey = key(value); return;
                case "address": for (String item : split(value)) addresses.add(Cidr.parse(item)); return;
                case "dns": for (String item : split(value)) dnsServers.add(ip(item)); return;
                case "mtu": mtu = (int) number(key, value, 576, 65535); return;
                case "listenport": listenPort = (int) number(key, value, 0, 65535); return;
                default:
                    for (String name : OBFUSCATION) {
                        if (name.equalsIgnoreCase(key)) {
                            obfuscation.put(name, number(key, value, 0, name.startsWith("H") ? 0xFFFFFFFFL : Integer.MAX_VALUE));
                            return;
                        }
                    }
                    throw new BadConfigException("Unknown [Interface] key " + key);
            }
        }
    }

    /** A [Peer] section. */
    public static final class Peer {
        private Key publicKey;
        private Key presharedKey;
        private InetSocketAddress endpoint;
        private final List<Cidr> allowedIps = new ArrayList<>();
        private Integer persistentKeepalive;

        /** Unresolved host and port; null when absent. */
        public InetSocketAddress getEndpoint() { return endpoint; }

        public List<Cidr> getAllowedIps() { return Collections.unmodifiableList(allowedIps); }

        /** Seconds; null when absent. */
        public Integer getPersistentKeepalive() { return persistentKeepalive; }

        private void set(String key, String value) throws BadConfigException {
            switch (key.toLowerCase()) {
                case "publickey": publicKey = key(value); return;
                case "presharedkey": presharedKey = key(value); return;
                case "endpoint": endpoint = endpoint(value); return;
                case "allowedips": for (String item : split(value)) allowedIps.add(Cidr.parse(item)); return;
                case "persistentkeepalive": persistentKeepalive = (int) number(key, value, 0, 65535); return;
                default: throw new BadConfigException("Unknown [Peer] key " + key);
            }
        }
    }

    /** An address with a prefix length, such as 10.0.0.2/32. */
    public static final class Cidr {
        private final InetAddress address;
        private final int prefix;

        private Cidr(InetAddress address, int prefix) {
            this.address = address;
            this.prefix = prefix;
        }

        /** Without "/prefix" the whole address is meant (/32 or /128). */
        static Cidr parse(String text) throws BadConfigException {
            int slash = text.indexOf('/');
            InetAddress address = ip(slash < 0 ? text : text.substring(0, slash));
            int bits = address.getAddress().length * 8;
            return new Cidr(address, slash < 0 ? bits : (int) number("prefix of " + text, text.substring(slash + 1), 0, bits));
        }

        public InetAddress getAddress() { return address; }

        public int getPrefix() { return prefix; }

        @Override public String toString() { return address.getHostAddress() + "/" + prefix; }
    }

    private static List<String> split(String value) throws BadConfigException {
        List<String> items = new ArrayList<>();
        for (String item : value.split(",", -1)) {
            if (item.trim().isEmpty()) throw new BadConfigException("Empty item in list " + value);
            items.add(item.trim());
        }
        return items;
    }

    private static Key key(String value) throws BadConfigException {
        try {
            return Key.fromBase64(value);
        } catch (IllegalArgumentException e) {
            throw new BadConfigException("Invalid key " + value);
        }
    }

    private static long number(String key, String value, long min, long max) throws BadConfigException {
        try {
            long number = Long.parseLong(value);
            if (number >= min && number <= max) return number;
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new BadConfigException("Invalid " + key + ": " + value);
    }

    /** An IP literal; never looks a name up. */
    private static InetAddress ip(String text) throws BadConfigException {
        boolean valid = text.contains(":") ? text.matches("[0-9A-Fa-f:.]+") : text.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        if (valid && !text.contains(":")) {
            for (String part : text.split("\\.")) valid &= Integer.parseInt(part) <= 255;
        }
        try {
            if (valid) return InetAddress.getByName(text);
        } catch (IOException ignored) {
            // reported below
        }
        throw new BadConfigException("Invalid IP address " + text);
    }

    private static InetSocketAddress endpoint(String value) throws BadConfigException {
        int colon = value.lastIndexOf(':');
        String host = colon > 0 ? value.substring(0, colon) : "";
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
            ip(host);
        } else if (host.isEmpty() || !host.matches("[A-Za-z0-9.-]+")) {
            throw new BadConfigException("Invalid Endpoint " + value);
        }
        return InetSocketAddress.createUnresolved(host, (int) number("Endpoint port", value.substring(colon + 1), 1, 65535));
    }
}
