// Stand-in for the mobile money server, which can't be had here: a small working replacement that
// the app and its tests talk to on this machine. Its data is in stubs/mobile-money-data.txt; it
// listens on localhost at the port of the app's setting (src/main/res/values/settings.xml).
// Start it from the project root: java stubs/MobileMoneyServer.java
// One line a message, fields split by a tab; it prints each request and answer.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads users, countries and their services from the data file, reads the port from the app's
 * settings and answers tab-separated request lines on localhost, one thread per connection. LOGIN
 * with a known name and password opens that connection's session and sends LOGIN_OK plus the
 * country list; BANKLIST sends a country's currency and services. TRANSFER with valid credentials
 * but no open session marks the session open and answers RETRY, so the client must resend.
 * Otherwise transfer checks service, account type and a positive amount, adds the country's
 * percentage fee and numbers each success from one shared counter.
 */
public class MobileMoneyServer {
    record Country(String name, String currency, double feePercent, Map<String, List<String>> services) {
    }

    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, Country> countries = new LinkedHashMap<>();
    static final AtomicInteger references = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/mobile-money-data.txt"))) {
            String[] f = line.split("\t");
            switch (f[0]) {
                case "user" -> passwords.put(f[1], f[2]);
                case "country" -> countries.put(f[1], new Country(f[2], f[3], Double.parseDouble(f[4]), new LinkedHashMap<>()));
                case "service" -> countries.get(f[1]).services().put(f[2], List.of(f[3].split(",")));
                default -> { }
            }
        }
        Matcher port = Pattern.compile("name=\"server_port\">(\\d+)<").matcher(Files.readString(Path.of("src/main/res/values/settings.xml")));
        port.find();
        ServerSocket server = new ServerSocket(Integer.parseInt(port.group(1)), 50, InetAddress.getLoopbackAddress());
        System.out.println("mobile money stand-in listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static void serve(Socket client) {
        boolean sessionOpen = false;
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = client.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("<- " + line);
                String[] f = line.split("\t", -1);
                boolean known = f.length >= 3 && f[2].equals(passwords.get(f[1]));
                List<String> answers = new ArrayList<>();
                switch (f[0]) {
                    case "LOGIN" -> {
                        sessionOpen = known;
                        answers.add(known ? "LOGIN_OK" : "LOGIN_FAILED");
                        if (known) {
                            StringBuilder list = new StringBuilder("COUNTRIES");
                            countries.forEach((id, country) -> list.append('\t').append(id).append('\t').append(country.name()));
                            answers.add(list.toString());
                        }
                    }
                    case "BANKLIST" -> answers.add(known && f.length == 4 ? bankList(countries.get(f[3])) : "BANKLIST_FAILED");
                    case "TRANSFER" -> {
                        if (!known || f.length != 8) {
                            answers.add("TRANSFER\tFAILED\twrong user name or password");
                        } else if (!sessionOpen) {
                            sessionOpen = true;
                            answers.add("RETRY");
                        } else {
                            answers.add(transfer(f[3], f[4], f[5], f[6]));
                        }
                    }
                    default -> { }
                }
                for (String answer : answers) {
                    System.out.println("-> " + answer);
                    out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("connection lost: " + e.getMessage());
        }
    }

    static String bankList(Country country) {
        if (country == null) {
            return "BANKLIST_FAILED";
        }
        StringBuilder list = new StringBuilder("BANKLIST\t").append(country.currency());
        country.services().forEach((type, accounts) -> list.append('\t').append(type).append('\t').append(String.join(",", accounts)));
        return list.toString();
    }

    static String transfer(String serviceId, String type, String accountType, String amountText) {
        Country country = countries.get(serviceId);
        if (country == null) {
            return "TRANSFER\tFAILED\tunknown service " + serviceId;
        }
        List<String> accounts = country.services().get(type);
        if (accounts == null || !accounts.contains(accountType)) {
            return "TRANSFER\tFAILED\t" + type + " to a " + accountType + " account is not offered in " + country.name();
        }
        double amount;
        try {
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            return "TRANSFER\tFAILED\tthe amount is no number";
        }
        if (!(amount > 0)) {
            return "TRANSFER\tFAILED\tthe amount must be positive";
        }
        double fee = amount * country.feePercent() / 100;
        return String.join("\t", "TRANSFER", "OK", String.format("MT%06d", references.incrementAndGet()),
                money(amount), money(fee), money(amount + fee), country.currency());
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
