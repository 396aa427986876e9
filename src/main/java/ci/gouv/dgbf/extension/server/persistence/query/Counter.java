/*
 * Counter is a builder for count queries: set the query string, optionally set parameters, then
 * call count. count creates a Long-typed query on the entity manager, binds each entry by name and
 * returns the single result.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * Runs a JPQL count, binding each entry of parameters as a named parameter.
 */
@RequiredArgsConstructor
public class Counter {

    private final EntityManager entityManager;
    private String queryString;
    /**
     * Starts as an empty map so count works when no parameters are set.
     */
    private Map<String,Object> parameters = Map.of();

    public Counter queryString(String queryString) {
        this.queryString = queryString;
        return this;
    }

    public Counter parameters(Map<String,?> parameters) {
        // Map.copyOf takes a snapshot, so later changes to the caller's map do not reach the
        // query; it rejects null keys and values.
        this.parameters = Map.copyOf(parameters);
        return this;
    }

    public long count() {
        TypedQuery<Long> query = entityManager.createQuery(queryString, Long.class);
        parameters.forEach(query::setParameter);
        return query.getSingleResult();
    }

}
