/*
 * Immutable id and name pair that ConnectionManager builds from each pair in a COUNTRIES answer.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class CountryEntry {
    private final int id;
    private final String name;

    CountryEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }

    // the country's service id on the server
    final int getId() {
        return this.id;
    }

    final String getName() {
        return this.name;
    }
}
