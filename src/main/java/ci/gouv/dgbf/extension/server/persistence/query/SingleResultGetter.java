package ci.gouv.dgbf.extension.server.persistence.query;

import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

import lombok.RequiredArgsConstructor;

/**
 * Gets the single result of a query, or null when there is none.
 */
@RequiredArgsConstructor
public class SingleResultGetter<T> {

    private final TypedQuery<T> query;

    public T get() {
        try {
            return query.getSingleResult();
        } catch (NoResultException exception) {
            return null;
        }
    }

}
