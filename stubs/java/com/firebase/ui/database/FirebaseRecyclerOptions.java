/*
 * Stand-in for FirebaseUI for Realtime Database (com.firebaseui:firebase-ui-database, which needs
 * the real firebase-database and so cannot run over the database stand-in): what a
 * FirebaseRecyclerAdapter lists.
 */
package com.firebase.ui.database;

import com.google.firebase.database.Query;

public class FirebaseRecyclerOptions<T> {

    private final Query query;
    private final SnapshotParser<T> parser;

    private FirebaseRecyclerOptions(Query query, SnapshotParser<T> parser) {
        this.query = query;
        this.parser = parser;
    }

    Query getQuery() {
        return query;
    }

    SnapshotParser<T> getParser() {
        return parser;
    }

    public static class Builder<T> {
        private Query query;
        private SnapshotParser<T> parser;

        /** The children of the query's location are the items, each parsed by the parser. */
        public Builder<T> setQuery(Query query, SnapshotParser<T> parser) {
            this.query = query;
            this.parser = parser;
            return this;
        }

        /**
         * Builds even when no query was set; FirebaseUI's builder throws IllegalStateException in
         * that case.
         */
        public FirebaseRecyclerOptions<T> build() {
            return new FirebaseRecyclerOptions<>(query, parser);
        }
    }
}
